// Stand-in: the device's DNS resolver service, which Robolectric lacks. It answers the question of a
// raw query (A or AAAA) with the JVM resolver's addresses.
package device;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor, CancellationSignal signal,
            DnsResolver.Callback<? super byte[]> callback) {
        // Network, flags and signal are ignored; Android would ask that network's DNS servers
        // instead of the JVM resolver.
        ByteBuffer in = ByteBuffer.wrap(query);
        in.position(12);
        StringBuilder name = new StringBuilder();
        for (int length; (length = in.get() & 0xff) != 0;) {
            if (name.length() > 0) name.append('.');
            byte[] label = new byte[length];
            in.get(label);
            name.append(new String(label));
        }
        int type = in.getShort() & 0xffff;
        int questionEnd = in.position() + 2;
        List<InetAddress> answers = new ArrayList<>();
        int rcode = 0;
        try {
            for (InetAddress address : InetAddress.getAllByName(name.toString())) {
                // A query of any type but A or AAAA gets an empty answer.
                if ((type == 1) == (address instanceof Inet4Address) && (type == 1 || type == 28)) answers.add(address);
            }
        } catch (UnknownHostException e) {
            rcode = 3;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, 2);
        out.write(0x81);
        out.write(0x80 | rcode);
        out.writeBytes(new byte[] {0, 1, 0, (byte) answers.size(), 0, 0, 0, 0});
        out.write(query, 12, questionEnd - 12);
        for (InetAddress address : answers) {
            byte[] data = address.getAddress();
            out.writeBytes(new byte[] {(byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) data.length});
            out.writeBytes(data);
        }
        int code = rcode;
        executor.execute(() -> callback.onAnswer(out.toByteArray(), code));
    }
}

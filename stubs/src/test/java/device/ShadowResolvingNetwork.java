// Stand-in: the device's per-network resolver, which Robolectric lacks; here the JVM resolver.
package device;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowResolvingNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        // Ignores the network; Android resolves through that network.
        return InetAddress.getAllByName(host);
    }
}

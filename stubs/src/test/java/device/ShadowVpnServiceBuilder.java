// Stand-in: the device's VPN driver. Under Robolectric establish() returns null; here the TUN is a pipe.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The read end of a new pipe stands for the TUN; its owner closes it. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // Reads see end of stream at once, unlike a real TUN.
        pipe[1].close();
        return pipe[0];
    }
}

// Stand-in: the system's Quick Settings host, which Robolectric lacks for a tile's PendingIntent start.
package device;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQuickSettings extends ShadowTileService {
    /** Sends the PendingIntent, which starts its activity. */
    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Static helpers for a quick settings tile service. They read the tile that is bound, label it by
 * its state, and launch an activity from the tile.
 */
package compat;

import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /** The tile that is bound to the service, or null. */
    public static Tile getTile(TileService service) {
        return service.getQsTile();
    }

    /** Shows the tile's state as its subtitle, which tiles have from API 29. */
    public static void decorateTile(Tile tile) {
        if (Build.VERSION.SDK_INT >= 29) {
            // Any state other than active, including unavailable, reads as "Off".
            tile.setSubtitle(tile.getState() == Tile.STATE_ACTIVE ? "On" : "Off");
        }
    }

    /** Starts the activity and collapses the shade, as tiles do before API 34. */
    @SuppressWarnings("deprecation")
    public static void launchActivity(TileService service, Intent intent) {
        // This call is deprecated from API 34, hence the suppression.
        service.startActivityAndCollapse(intent);
    }
}

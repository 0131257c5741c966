/*
 * A static, non-instantiable helper whose call exists only from API 26, so callers must check for
 * that level.
 */
package services;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    private ServiceStarter() {
    }

    /** The API 26 start of a service that must call startForeground promptly. */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}

/*
 * Collapses the Quick Settings panel and starts the activity behind the PendingIntent;
 * NunaTileService uses it on API 34 and above.
 */
package com.belnotor.android;

import android.app.PendingIntent;

public abstract class TileLauncher {

  public static void launchActivity(NunaTileService received, PendingIntent pendingIntent) {
    received.startActivityAndCollapse(pendingIntent);
  }
}

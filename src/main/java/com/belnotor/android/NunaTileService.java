/*
 * The tile state mirrors BelnoTorService.Companion.getRunning and is refreshed when the tile
 * starts listening and again after every click.
 */
package com.belnotor.android;

import compat.ForegroundCompat;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick Settings tile that shows whether the VPN is running; a tap stops the VPN
 * or opens the app so it can be started.
 */
public final class NunaTileService extends TileService {
  private void updateTile() {
    // Returns without changes when ForegroundCompat yields no tile.
    Tile tile = ForegroundCompat.getTile(this);
    if (tile == null) return;
    tile.setState(BelnoTorService.Companion.getRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
    ForegroundCompat.decorateTile(tile);
    tile.updateTile();
  }

  @Override
  public void onClick() {
    if (BelnoTorService.Companion.getRunning()) {
      startService(new Intent(this, BelnoTorService.class).setAction("com.belnotor.android.action.STOP"));
    } else {
      Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
      // If the package has no launch intent the click does nothing, and the tile is not refreshed
      // either.
      if (launch == null) return;
      Intent intent = launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (intent == null) return;
      // On API 34 and above the launch goes through an immutable PendingIntent via TileLauncher;
      // older versions pass the Intent to ForegroundCompat.
      if (Build.VERSION.SDK_INT >= 34) {
        TileLauncher.launchActivity(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
      } else {
        ForegroundCompat.launchActivity(this, intent);
      }
    }
    // Reads running straight after the click, right after any stop intent has been sent.
    updateTile();
  }

  @Override
  public void onStartListening() {
    updateTile();
  }
}

/*
 * Capacitor host activity that registers BelnoTorPlugin before super.onCreate, so the bridge is
 * built with it.
 */
package com.belnotor.android;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(BelnoTorPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

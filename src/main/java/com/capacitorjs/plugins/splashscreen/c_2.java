/*
 * Immutable pair of a SplashScreen and a k_2 value, both fixed at construction.
 */
package com.capacitorjs.plugins.splashscreen;

import h.k_2;

public final class c_2 {

   public final SplashScreen splashScreen;
   public final k_2 handle;

   public c_2(SplashScreen splashScreen, k_2 handle) {
      this.splashScreen = splashScreen;
      this.handle = handle;
   }
}

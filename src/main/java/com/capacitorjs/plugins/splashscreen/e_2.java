/*
 * Runnable that passes flag and listener along with two objects. Kind 0 calls SplashScreen$3.a
 * with owner and SplashScreenSettings; any other kind calls SplashScreen.g with a SplashScreen
 * owner and a k_2 argument.
 */
package com.capacitorjs.plugins.splashscreen;

import h.k_2;

public final class e_2 implements Runnable {

   public final int kind;
   public final Object owner;
   public final Object argument;
   public final boolean flag;
   public final SplashListener listener;

   /**
    * kind is the last parameter; owner and argument are cast only in run, so wrong types fail
    * there.
    */
   public e_2(Object owner, Object argument, boolean flag, SplashListener listener, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.argument = argument;
      this.flag = flag;
      this.listener = listener;
   }

   @Override
   public void run() {
      switch (this.kind) {
      case 0:
         SplashScreen$3.a((SplashScreen$3)this.owner, (SplashScreenSettings)this.argument, this.flag, this.listener);
         break;
      default:
         SplashScreen.g((SplashScreen)this.owner, (k_2)this.argument, this.flag, this.listener);
      }

   }
}

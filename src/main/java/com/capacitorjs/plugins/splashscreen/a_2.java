/*
 * Runnable that picks one of four static calls by kind. Kinds 0, 1 and 2 cast owner to
 * SplashScreen and argument to k_2; any other kind casts owner to SplashScreen$2 and argument to
 * SplashScreenSettings.
 */
package com.capacitorjs.plugins.splashscreen;

import h.k_2;

public final class a_2 implements Runnable {

   public final int kind;
   public final Object owner;
   public final Object argument;

   /**
    * Parameters come as owner, kind, argument; a kind that does not match the objects' types fails
    * with ClassCastException only when run is called.
    */
   public a_2(Object owner, int kind, Object argument) {
      this.kind = kind;
      this.owner = owner;
      this.argument = argument;
   }

   @Override
   public void run() {
      switch(this.kind) {
      case 0:
         SplashScreen.j((SplashScreen)this.owner, (k_2)this.argument);
         break;
      case 1:
         SplashScreen.a((SplashScreen)this.owner, (k_2)this.argument);
         break;
      case 2:
         SplashScreen.f((SplashScreen)this.owner, (k_2)this.argument);
         break;
      default:
         SplashScreen$2.a((SplashScreen$2)this.owner, (SplashScreenSettings)this.argument);
      }

   }
}

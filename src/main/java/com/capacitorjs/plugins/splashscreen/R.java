package com.capacitorjs.plugins.splashscreen;

public final class R {

   /**
    * Holds resource ids only; the private constructors prevent instances.
    */
   private R() {
   }

   public static final class style {
      public static int capacitor_default_style = 2131624300;
      public static int capacitor_full_screen_style = 2131624301;
      public static int capacitor_immersive_style = 2131624302;

      private style() {
      }
   }
}

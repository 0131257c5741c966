/*
 * Holds integer resource ids for the app, grouped by resource type in nested classes such as
 * layout, string and drawable, so code reads them as AppResources.string.app_name and the like.
 */
package com.belnotor.android;

public final class AppResources {

   /**
    * Private constructors here and in every nested class stop these holders from being
    * instantiated, leaving only the static fields to read.
    */
   private AppResources() {
   }

   public static final class layout {
      /**
       * The ids are static but not final, so any code can reassign one at runtime and every later
       * reader sees the new value.
       */
      public static int activity_main = 2131427356;

      private layout() {
      }
   }

   public static final class xml {
      public static int config = 2131755008;
      public static int file_paths = 2131755009;

      private xml() {
      }
   }

   public static final class string {
      public static int app_name = 2131558428;
      public static int custom_url_scheme = 2131558437;
      public static int package_name = 2131558442;
      public static int title_activity_main = 2131558445;

      private string() {
      }
   }

   public static final class style {
      public static int AppTheme = 2131623941;
      public static int AppTheme_NoActionBar = 2131623942;
      public static int AppTheme_NoActionBarLaunch = 2131623943;

      private style() {
      }
   }

   public static final class drawable {
      public static int ic_launcher_background = 2131165280;
      public static int ic_launcher_foreground = 2131165281;
      public static int splash = 2131165297;
      public static int tv_banner = 2131165301;

      private drawable() {
      }
   }

   public static final class color {
      /**
       * The name ic_launcher_background appears in drawable, color and mipmap with three different
       * ids, so the nested class written decides which one is used.
       */
      public static int ic_launcher_background = 2131034172;

      private color() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131492864;
      public static int ic_launcher_background = 2131492865;
      public static int ic_launcher_foreground = 2131492866;
      public static int ic_launcher_round = 2131492867;

      private mipmap() {
      }
   }
}

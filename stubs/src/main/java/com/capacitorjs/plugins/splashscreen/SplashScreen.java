// Stand-in: the splash-screen plugin's SplashScreen, with only the fade that DeferredTask kind 3 runs.
package com.capacitorjs.plugins.splashscreen;

import android.animation.Animator;
import android.view.View;

public class SplashScreen {
    private final View splash;

    public SplashScreen(View splash) {
        this.splash = splash;
    }

    /** Fades the splash view out over durationMs; the listener hears the animation. */
    public static void b(SplashScreen screen, int durationMs, Animator.AnimatorListener listener) {
        screen.splash.animate().alpha(0f).setDuration(durationMs).setListener(listener);
    }
}

/*
 * Runnable holding four objects and a kind. Kind 0 calls SplashScreen.e with a k_2, settings and
 * an animator listener; any other kind calls Bridge.a with a plugin handle, a string and a
 * PluginCall.
 */
package com.capacitorjs.plugins.splashscreen;

import android.animation.Animator;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import h.k_2;

public final class b_2 implements Runnable {

  public final int kind;
  public final Object subject;
  public final Object owner;
  public final Object handle;
  public final Object callback;

  /**
   * Arguments map out of order: first to owner, second to subject, third to handle, fourth to
   * callback. Kind 0 therefore expects (SplashScreen, k_2, SplashScreenSettings,
   * AnimatorListener), and mismatched types fail only in run.
   */
  public b_2(Object obj, Object obj2, Object obj3, Object obj4, int i) {
    this.kind = i;
    this.subject = obj2;
    this.owner = obj;
    this.handle = obj3;
    this.callback = obj4;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        Animator.AnimatorListener listener = (Animator.AnimatorListener) this.callback;
        SplashScreen.e((SplashScreen) this.owner, (k_2) this.subject, (SplashScreenSettings) this.handle, listener);
        return;
      default:
        PluginHandle pluginHandle = (PluginHandle) this.subject;
        Bridge.a((Bridge) this.owner, pluginHandle, (String) this.handle, (PluginCall) this.callback);
        return;
    }
  }
}

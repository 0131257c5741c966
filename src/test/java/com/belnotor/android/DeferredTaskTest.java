/*
 * Runs DeferredTask once for each kind, 0 to 3, and checks what each one does. Kind 0 hands code
 * and payload to the ResultSink held in a ResultHolder. Kind 1 dispatches a SynchronousResult
 * through an ActivityResultRegistry. Kind 2 turns a SendIntentException into a cancelled result.
 * Kind 3 fades a SplashScreen's view and then calls the listener.
 */
package com.belnotor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.IntentSender;
import android.os.Looper;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult;

import app.tasks.DeferredTask;
import app.tasks.ResultSink;

import com.capacitorjs.plugins.splashscreen.SplashScreen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import results.ResultHolder;

@RunWith(RobolectricTestRunner.class)
public class DeferredTaskTest {
    @Test
    public void eachKindDispatchesItsResult() {
        List<Object> got = new ArrayList<>();
        // The sink records code and payload as "code:payload", so kind 0 with 7 and "done" yields
        // "7:done".
        ResultSink sink = (code, payload) -> got.add(code + ":" + payload);
        new DeferredTask(new ResultHolder(sink), 7, "done", 0).run();
        assertEquals(List.of("7:done"), got);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityResultRegistry registry = new ActivityResultRegistry(activity);
        // Maps code 5 to a key that has no registered callback, so the dispatched value is parked
        // in parsedPendingResults under that key.
        registry.rcToKey.put(5, "pending");
        new DeferredTask(registry, 5, new SynchronousResult<>("kept"), 1).run();
        assertEquals("kept", registry.parsedPendingResults.get("pending"));

        registry.register("launched", got::add);
        registry.launch("launched", new android.content.Intent("pick"));
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // The first dispatch reaches the registered callback. The second, with the same code,
        // delivers nothing further, so got holds only "7:done" and "once".
        new DeferredTask(registry, code, new SynchronousResult<>("once"), 1).run();
        new DeferredTask(registry, code, new SynchronousResult<>("twice"), 1).run();
        assertEquals("once", got.get(1));
        assertEquals(2, got.size());

        IntentSender.SendIntentException failure = new IntentSender.SendIntentException("gone");
        // A new launch under the same key makes the same request code deliverable again.
        registry.launch("launched", new android.content.Intent("pick"));
        new DeferredTask(registry, code, failure, 2).run();
        ActivityResult cancelled = (ActivityResult) got.get(2);
        assertEquals(Activity.RESULT_CANCELED, cancelled.getResultCode());
        // The cancelled result carries the original exception object in its data under this extra.
        assertSame(failure, cancelled.getData().getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"));

        View splash = new View(activity);
        activity.setContentView(splash);
        List<String> faded = new ArrayList<>();
        // Nothing ends until the main looper runs. After idling it for 300 ms the fade has
        // finished and the view is fully transparent.
        new DeferredTask(new SplashScreen(splash), 200, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                faded.add("end");
            }
        }, 3).run();
        assertFalse(faded.contains("end"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("end"), faded);
        assertEquals(0f, splash.getAlpha(), 0f);
    }
}

// Stand-in: the host around the app under Robolectric. It makes the web layer's calls and listens
// for its events, puts the transport program where the package installer would, and runs each
// service that the app starts, as Android would.
package com.getcapacitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class WebHost {
    private static final File PROGRAM = new File("stubs/cdn-poll/libnuna-cdn-poll.so");
    public final BridgeActivity activity;
    private final String plugin;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** What a call answered: its data, or its rejection. */
    public static final class Answer {
        public final JSObject data;
        public final String error;

        Answer(JSObject data, String error) {
            this.data = data;
            this.error = error;
        }

        @Override
        public String toString() {
            return error != null ? "rejected: " + error : data != null ? data.toString() : "resolved";
        }
    }

    /** Launches the activity and listens to the plugin's "state" events. */
    public WebHost(Class<? extends BridgeActivity> activityClass, String plugin, Consumer<JSObject> events) throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        File libraries = new File(application.getFilesDir(), "lib");
        libraries.mkdirs();
        File program = new File(libraries, PROGRAM.getName());
        Files.copy(PROGRAM.toPath(), program.toPath(), StandardCopyOption.REPLACE_EXISTING);
        program.setExecutable(true);
        application.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        activity = Robolectric.buildActivity(activityClass).setup().get();
        this.plugin = plugin;
        activity.getBridge().callPluginMethod(plugin,
                new PluginCall("addListener", new JSObject().put("eventName", "state"), (call, data, error) -> events.accept(data)));
    }

    /** Calls the plugin's method as the web layer would, runs the services it started, and waits for the answer. */
    public Answer call(String method, JSObject data) throws InterruptedException {
        Answer answer = send(method, data).poll(10, TimeUnit.SECONDS);
        if (answer == null) throw new AssertionError(method + " gave no answer");
        return answer;
    }

    /** Calls the plugin's method and runs the services it started; its answers come to the queue. */
    public BlockingQueue<Answer> send(String method, JSObject data) {
        BlockingQueue<Answer> answers = new LinkedBlockingQueue<>();
        activity.getBridge().callPluginMethod(plugin, new PluginCall(method, data, (call, result, error) -> answers.add(new Answer(result, error))));
        // Services run only here, after the call is sent, so one that the app starts later waits
        // for the next send or runStartedServices, whereas Android would create it on its own.
        runStartedServices();
        return answers;
    }

    /** Runs each service that the app started, one instance per class. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null;) {
            Intent started = intent;
            Service service = services.computeIfAbsent(started.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            // One counter serves every service, while Android counts start IDs per service, so a
            // service here may see gaps between its IDs.
            service.onStartCommand(started, 0, ++startId);
        }
    }
}

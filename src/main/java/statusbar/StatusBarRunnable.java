/*
 * Runnable pairing a StatusBarPlugin with a PluginCall; run sends kind 0 to StatusBarPlugin.d and
 * every other kind to StatusBarPlugin.e.
 */
package statusbar;

import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.PluginCall;

public final class StatusBarRunnable implements Runnable {

    public final int kind;
    public final PluginCall call;
    public final StatusBarPlugin plugin;

    /**
     * kind is the last parameter, and only the value 0 selects d.
     */
    public StatusBarRunnable(StatusBarPlugin statusBarPlugin, PluginCall pluginCall, int kind) {
        this.kind = kind;
        this.plugin = statusBarPlugin;
        this.call = pluginCall;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                StatusBarPlugin.d(this.plugin, this.call);
                return;
            default:
                StatusBarPlugin.e(this.plugin, this.call);
                return;
        }
    }
}

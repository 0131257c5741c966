/*
 * Runnable that defers a status-bar action holding a plugin, a string value and a PluginCall. run
 * sends kind 0 to StatusBarPlugin.f and every other kind to StatusBarPlugin.c, each with the same
 * plugin, value and call.
 */
package statusbar;

import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.PluginCall;

public final class StatusBarCallRunnable implements Runnable {

    public final int kind;
    public final PluginCall call;
    public final String value;
    public final StatusBarPlugin plugin;

    /**
     * Parameters come in the order plugin, string, call, kind; any kind other than 0 takes the c
     * path.
     */
    public StatusBarCallRunnable(StatusBarPlugin statusBarPlugin, String str, PluginCall pluginCall, int kind) {
        this.kind = kind;
        this.plugin = statusBarPlugin;
        this.value = str;
        this.call = pluginCall;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                String str = this.value;
                PluginCall plugincall = this.call;
                StatusBarPlugin.f(this.plugin, str, plugincall);
                return;
            default:
                String str2 = this.value;
                PluginCall plugincall2 = this.call;
                StatusBarPlugin.c(this.plugin, str2, plugincall2);
                return;
        }
    }
}

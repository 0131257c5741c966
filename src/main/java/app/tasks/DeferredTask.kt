package app.tasks

import android.animation.Animator
import android.content.Intent
import android.content.IntentSender
import com.capacitorjs.plugins.splashscreen.SplashScreen
import com.getcapacitor.PluginCall
import com.belnotor.android.BelnoTorPlugin
import results.ResultHolder
import java.io.Serializable

/**
 * Deferred work item; [kind] selects what [run] does:
 *   - 0: hands [payload] to the holder's result sink under [code]
 *   - 1: dispatches a synchronous activity result for request [code]
 *   - 2: dispatches a cancelled result carrying the send-intent failure
 *   - 3: forwards to [SplashScreen.b]
 *   - else: forwards to [BelnoTorPlugin.runTcpPing]
 */
class DeferredTask(
    @JvmField val target: Any?,
    @JvmField val code: Int,
    @JvmField val payload: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Arguments are reordered so port becomes code and host becomes payload; kind 4 falls to the
     * else branch, e.g. (call, "h", 80) runs runTcpPing(call, "h", 80).
     */
    constructor(call: PluginCall, host: String, port: Int) : this(call, port, host, 4)

    override fun run() {
        when (kind) {
            // Casts throw ClassCastException when target or payload does not match the kind.
            0 -> ((target as ResultHolder).receiver as ResultSink).deliver(code, payload as Serializable)
            1 -> {
                val registry = target as androidx.activity.n_2
                val value = (payload as a0.i).b
                val key = registry.a[code]
                if (key != null) {
                    val entry = registry.e[key]
                    val callback = entry?.a
                    if (callback == null) {
                        // No callback registered yet: keep the result pending
                        registry.g.remove(key)
                        registry.f[key] = value
                    } else if (registry.d.remove(key)) {
                        callback.a(value)
                    }
                }
            }
            2 -> {
                val registry = target as androidx.activity.n_2
                val sendIntent = payload as IntentSender.SendIntentException
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntent)
                // Result code 0 is Activity.RESULT_CANCELED; the intent carries the exception as
                // an extra.
                registry.a(code, 0, intent)
            }
            3 -> SplashScreen.b(target as SplashScreen, code, payload as Animator.AnimatorListener)
            else -> BelnoTorPlugin.runTcpPing(target as PluginCall, payload as String, code)
        }
    }
}

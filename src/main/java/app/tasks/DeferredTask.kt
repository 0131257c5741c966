package app.tasks

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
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
                val registry = target as ActivityResultRegistry
                val value = (payload as ActivityResultContract.SynchronousResult<*>).value
                val key = registry.rcToKey[code]
                if (key != null) {
                    val entry = registry.keyToCallback[key]
                    val callback = entry?.callback
                    if (callback == null) {
                        // No callback registered yet: keep the result pending
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults[key] = value
                    } else if (registry.launchedKeys.remove(key)) {
                        callback.onActivityResult(value)
                    }
                }
            }
            2 -> {
                val registry = target as ActivityResultRegistry
                val sendIntent = payload as IntentSender.SendIntentException
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntent)
                // The intent carries the exception as an extra.
                registry.dispatchResult(code, Activity.RESULT_CANCELED, intent)
            }
            3 -> SplashScreen.b(target as SplashScreen, code, payload as Animator.AnimatorListener)
            else -> BelnoTorPlugin.runTcpPing(target as PluginCall, payload as String, code)
        }
    }
}

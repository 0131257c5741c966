/*
 * Callback through which a deferred task returns a request code and a serializable payload.
 */
package app.tasks

import java.io.Serializable

/** Receives the payloads that [DeferredTask] kind 0 delivers. */
interface ResultSink {
    fun deliver(code: Int, payload: Serializable)
}

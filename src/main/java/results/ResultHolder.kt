package results

/** Holds the receiver, an [app.tasks.ResultSink], that [app.tasks.DeferredTask] kind 0 delivers to. */
class ResultHolder(@JvmField val receiver: Any?)

package us.lantadex.falcon

// Bundles the URL, layout id, callbacks and event center of one page.
class ExecutionContext(
    val url: String,
    val layoutId: String,
    val callbacks: FalconCallbacks,
    val events: EventCenter
)

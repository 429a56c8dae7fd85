/*
 * Routes events to one handler per layout id. Registering again replaces the previous handler, and
 * dispatch to an unregistered id does nothing.
 */
package us.lantadex.falcon

class EventCenter {
    private val handlers = mutableMapOf<String, (FalconEvent) -> Unit>()

    fun register(layoutId: String, handler: (FalconEvent) -> Unit) {
        handlers[layoutId] = handler
    }

    fun unregister(layoutId: String) {
        handlers.remove(layoutId)
    }

    fun dispatch(layoutId: String, event: FalconEvent) {
        handlers[layoutId]?.invoke(event)
    }

    // Test scaffolding: drop all registrations
    fun removeAllForTesting() {
        handlers.clear()
    }
}

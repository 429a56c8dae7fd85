/*
 * The object the page calls as "Android". postMessage parses each JSON message and hands it to
 * onMessage on the main thread, since JavaScript-interface calls come on a WebView thread; null
 * or malformed messages are dropped. After detach nothing reaches onMessage, not even a message
 * posted before it and not yet delivered.
 */
package us.lantadex.falcon

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class WebViewBridge(private val onMessage: (BridgeMessage) -> Unit) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var detached = false

    @JavascriptInterface
    fun postMessage(json: String?) {
        val message = BridgeMessage.parse(json ?: return) ?: return
        mainHandler.post { if (!detached) onMessage(message) }
    }

    fun detach() {
        detached = true
    }
}

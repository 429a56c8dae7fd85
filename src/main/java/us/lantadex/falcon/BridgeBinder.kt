/*
 * Connects a WebView to a WebViewBridge under the JavaScript name "Android" and later detaches it.
 * bind first derives an origin rule from the page URL. It then prefers a web message listener
 * limited to that origin and falls back to addJavascriptInterface when the feature is unavailable.
 * The returned Mode must be passed to unbind so the matching removal runs, and listener messages
 * reach the bridge through forward.
 */
package us.lantadex.falcon

import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URI

object BridgeBinder {

    /**
     * Reduces a URL to its lowercased scheme and host, plus the port only when one is written out,
     * and drops the path and query. Non-http(s) or unparsable URLs give null, which makes bind
     * return NONE.
     */
    fun originRuleFor(url: String): String? {
        val uri = try { URI(url) } catch (e: Exception) { return null }
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null   // origin rules require http(s) origins
        val host = uri.host?.lowercase() ?: return null
        val port = uri.port
        return if (port == -1) "$scheme://$host" else "$scheme://$host:$port"
    }

    fun forward(message: WebMessageCompat, bridge: WebViewBridge) {
        // Non-string payloads reach postMessage as null.
        val json = if (message.type == WebMessageCompat.TYPE_STRING) message.data else null
        bridge.postMessage(json)
    }

    enum class Mode { WEB_MESSAGE_LISTENER, JAVASCRIPT_INTERFACE, NONE }

    fun bind(
        webView: WebView,
        bridge: WebViewBridge,
        url: String,
        featureSupported: () -> Boolean = { webMessageListenerSupported() },
        attachListener: (WebView, String, Set<String>) -> Unit = { wv, name, rules ->
            WebViewCompat.addWebMessageListener(wv, name, rules) { _, message, _, _, _ -> forward(message, bridge) }
        },
    ): Mode {
        val rule = originRuleFor(url) ?: return Mode.NONE
        if (featureSupported()) {
            return try { attachListener(webView, "Android", setOf(rule)); Mode.WEB_MESSAGE_LISTENER }
            catch (_: Throwable) { Mode.NONE }   // listener could not be attached: no bridge
        }
        webView.addJavascriptInterface(bridge, "Android")
        return Mode.JAVASCRIPT_INTERFACE
    }

    /**
     * NONE removes nothing, since nothing was attached.
     */
    fun unbind(webView: WebView, mode: Mode) = when (mode) {
        Mode.WEB_MESSAGE_LISTENER -> try { WebViewCompat.removeWebMessageListener(webView, "Android") } catch (_: Throwable) { /* ignore */ }
        Mode.JAVASCRIPT_INTERFACE -> webView.removeJavascriptInterface("Android")
        Mode.NONE -> Unit
    }

    private fun webMessageListenerSupported(): Boolean = try {
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    } catch (_: Throwable) { false }
}

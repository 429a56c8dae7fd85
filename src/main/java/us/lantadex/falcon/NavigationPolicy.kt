/*
 * Chooses how the widget WebView handles a navigation. decide settles the subframe, null and
 * about:blank cases first, then sends user-gesture navigations outside, and allows the rest only
 * when their host matches.
 */
package us.lantadex.falcon

import java.net.URI

// Domain-aware top-frame navigation decisions for the embedded widget.
//
// Pure logic (no Android types). Non-gesture top-frame navigations are allowed
// only when their host matches the allowed host.
internal object NavigationPolicy {

    sealed class Decision {
        object Allow : Decision()

        data class OpenExternally(val url: String) : Decision()

        object Block : Decision()
    }

    fun decide(
        url: String?,
        isMainFrame: Boolean,
        hasGesture: Boolean,
        allowedHost: String?,
        engineHost: String? = null, // optional resolved host; falls back to parsing the URL
    ): Decision {
        // Subframe navigations stay in-WebView.
        if (!isMainFrame) return Decision.Allow
        // A main-frame request with no URL has nothing to open, so it is refused.
        if (url == null) return Decision.Block
        // A top-frame switch to about:blank is always allowed.
        if (url == "about:blank") return Decision.Allow
        // The gesture check comes before the host check, so a click to the allowed host still
        // opens externally.
        if (hasGesture) return Decision.OpenExternally(url) // user click
        // hostOf yields null for unparseable or host-less URLs, and those fall through to Block.
        val host = engineHost ?: hostOf(url)
        // The host match ignores case, so "Example.COM" matches "example.com". A null allowedHost
        // blocks every non-gesture top-frame load.
        if (allowedHost != null && host != null && host.equals(allowedHost, ignoreCase = true)) {
            return Decision.Allow // widget reloading itself
        }
        return Decision.Block // unsolicited top-frame drift => dismiss
    }

    fun hostOf(url: String): String? = try {
        URI(url).host
    } catch (e: Exception) {
        null
    }
}

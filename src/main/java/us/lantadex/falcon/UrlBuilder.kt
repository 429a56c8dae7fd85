/*
 * Builds the placement URL an inline view loads: the base URL with the placement appended as a
 * path segment, then apiKey, sdkToken, the at.* attributes and the style.* overrides in their
 * order, and sandbox=true only in sandbox mode. Keys and values are percent-encoded. A base URL
 * that is not an absolute http(s) URL with a host gives null.
 */
package us.lantadex.falcon

import android.net.Uri

internal object UrlBuilder {

    fun webviewUrl(
        baseUrl: String,
        placement: String,
        apiKey: String,
        sdkToken: String,
        atParams: Map<String, String>,
        style: FalconStyle?,
        isSandbox: Boolean,
    ): String? {
        // The view locks navigation to this host and the bridge needs an http(s) origin.
        BridgeBinder.originRuleFor(baseUrl) ?: return null
        val builder = Uri.parse(baseUrl).buildUpon()
            .appendPath(placement)
            .appendQueryParameter("apiKey", apiKey)
            .appendQueryParameter("sdkToken", sdkToken)
        atParams.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
        style?.queryParams()?.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
        if (isSandbox) builder.appendQueryParameter("sandbox", "true")
        return builder.build().toString()
    }
}

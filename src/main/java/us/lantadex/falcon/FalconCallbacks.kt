/*
 * Bundles the optional lifecycle and loading-indicator callbacks that execute hands to an inline
 * placement view.
 */
package us.lantadex.falcon

class FalconCallbacks(
    val onLoad: (() -> Unit)? = null,
    val onUnload: (() -> Unit)? = null,
    val onError: ((Exception) -> Unit)? = null,
    val onShouldShowLoadingIndicator: (() -> Unit)? = null,
    val onShouldHideLoadingIndicator: (() -> Unit)? = null,
)

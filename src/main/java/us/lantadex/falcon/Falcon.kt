/*
 * Holds SDK-wide state set by initSdk and uses it to turn caller attributes into a webview URL
 * that an inline placement view loads. execute depends on initSdk having run first. Every failure
 * goes to onError and, when a layout id can be read, also goes out as a PlacementFailure event to
 * the handler registered through events for that id. All entry points expect the main thread.
 */
package us.lantadex.falcon

import android.content.Context
import androidx.annotation.MainThread
import java.util.UUID

object Falcon {
    private var applicationContext: Context? = null
    internal var apiKey: String? = null
    internal var config: FalconConfig = FalconConfig()
    internal val eventCenter = EventCenter()

    @MainThread
    fun initSdk(context: Context, apiKey: String, config: FalconConfig = FalconConfig()) {
        // Keeps the application context rather than the passed one, so this singleton does not
        // hold on to an Activity.
        this.applicationContext = context.applicationContext
        this.apiKey = apiKey
        this.config = config
    }

    @MainThread
    @JvmOverloads
    fun execute(
        attributes: Map<String, Any?>,
        placement: FalconPlacement,
        style: FalconStyle? = null,
        onLoad: (() -> Unit)? = null,
        onUnload: (() -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null,
        onShouldShowLoadingIndicator: (() -> Unit)? = null,
        onShouldHideLoadingIndicator: (() -> Unit)? = null,
        isSandbox: Boolean = false,
        config: FalconConfig? = null,
    ) {
        // Best-effort layout id lookup so failures can still be dispatched as PlacementFailure events.
        // Whole numbers are written without a fractional part.
        val layoutIdForErrors =
            (attributes["placement_details"] as? Map<*, *>)?.let(AttributeMapper::layoutIdOf)

        // apiKey stays null until initSdk runs, so an earlier execute ends in InitNotCalled and
        // loads nothing.
        val apiKey = this.apiKey ?: run {
            fail(onError, layoutIdForErrors, FalconError.InitNotCalled)
            return
        }

        val config = config ?: this.config
        val mapped = AttributeMapper.map(attributes, config) ?: run {
            fail(onError, layoutIdForErrors, FalconError.PlacementLoadError)
            return
        }

        // A fresh random sdkToken is generated on every call.
        val url = UrlBuilder.webviewUrl(
            baseUrl = config.baseUrl,
            placement = mapped.placement,
            apiKey = apiKey,
            sdkToken = UUID.randomUUID().toString(),
            atParams = mapped.atParams,
            style = style,
            isSandbox = isSandbox,
        ) ?: run {
            fail(onError, layoutIdForErrors, FalconError.PlacementLoadError)
            return
        }

        val callbacks = FalconCallbacks(
            onLoad = onLoad,
            onUnload = onUnload,
            onError = onError,
            onShouldShowLoadingIndicator = onShouldShowLoadingIndicator,
            onShouldHideLoadingIndicator = onShouldHideLoadingIndicator,
        )

        // The view receives the URL, the mapped layout id, the callbacks and the shared event
        // center.
        when (placement) {
            is FalconPlacement.Inline -> placement.view.execute(
                ExecutionContext(
                    url = url,
                    layoutId = mapped.layoutId,
                    callbacks = callbacks,
                    events = eventCenter,
                ),
            )
        }
    }

    @MainThread
    fun events(layoutId: String, handler: (FalconEvent) -> Unit) {
        eventCenter.register(layoutId, handler)
    }

    @MainThread
    fun removeEventsHandler(layoutId: String) {
        eventCenter.unregister(layoutId)
    }

    private fun fail(
        onError: ((Exception) -> Unit)?,
        layoutIdForErrors: String?,
        error: FalconError,
    ) {
        onError?.invoke(error)
        // onError has already run at this point; a missing or empty layout id only skips the event
        // dispatch.
        val layoutId = layoutIdForErrors?.takeIf { it.isNotEmpty() } ?: return
        eventCenter.dispatch(layoutId, FalconEvent.PlacementFailure(error))
    }

    /** Test-only helper to reset internal state between tests. */
    internal fun resetForTesting() {
        apiKey = null
        config = FalconConfig()
        applicationContext = null
        eventCenter.removeAllForTesting()
    }
}

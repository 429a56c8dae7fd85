/*
 * Hosts one WebView that loads a placement URL inline and turns messages from its JavaScript
 * bridge into resizing, callbacks and placement events. execute() tears down any earlier WebView
 * and resets the per-execution flags. It then assigns a profile and configures settings, bridge
 * and navigation policy, and only then attaches and loads the URL; each failure on that path goes
 * through fail(). The WebViewClient keeps main-frame navigation on the placement host and, in
 * WEB_MESSAGE_LISTENER mode, on the bridge's origin rule, and tears down on violation.
 * teardownWebView() is the single cleanup path, shared by re-execution, host removal, navigation
 * violations and close or unload messages.
 */
package us.lantadex.falcon

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.MainThread
import kotlin.math.roundToInt

/**
 * Inline WebView placement host backed by [WebViewBridge].
 */
class FalconEmbeddedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The live, attached WebView; null before execute, after teardown, or when setup failed before
     * the view was attached.
     */
    private var webView: WebView? = null
    private var bridge: WebViewBridge? = null
    private var executionContext: ExecutionContext? = null
    /**
     * One-shot guards for the current execution, reset in execute; they ensure the indicator is
     * hidden, and onLoad, failure and interactive are dispatched, at most once each.
     */
    private var didSignalLoad = false
    private var didSettleLoading = false
    private var didDispatchInteractive = false
    private var didFail = false
    /**
     * Cancelled before every new height and in teardown, so two animators never write layoutParams
     * at once.
     */
    private var heightAnimator: ValueAnimator? = null

    // Gesture anchoring: a bridge CLICK is only honoured when this view observed a recent, unconsumed
    // user touch.
    /** Uptime when this view last observed a user touch (ACTION_DOWN). 0 = none since last load. */
    private var lastTouchUptimeMs: Long = 0
    /** How long after an unconsumed touch a click still counts as the result of that gesture. */
    private val clickGestureWindowMs: Long = 3_000

    /** Injectable click presenter for testing. Default delegates to [ClickOpener.open]. */
    internal var clickPresenter: (String) -> Unit = { rawUrl ->
        ClickOpener.open(this.context, rawUrl)
    }

    /** Called whenever the WebView pushes a new height; FalconEmbedded sizes itself from it. */
    internal var onHeightChange: ((Int) -> Unit)? = null

    /** Test hook: set to 0 to skip animation in tests. */
    internal var heightAnimationDurationMs: Long = 250L

    /** Injectable binder for testing (returns the install mode applied). */
    internal var bridgeBinder: (WebView, WebViewBridge, String) -> BridgeBinder.Mode =
        { wv, b, url -> BridgeBinder.bind(wv, b, url) }

    /** The install mode applied to the current WebView, used to tear down correctly. */
    private var bridgeMode: BridgeBinder.Mode = BridgeBinder.Mode.NONE

    internal val bridgeModeForTesting: BridgeBinder.Mode
        get() = bridgeMode

    /** The scoped origin registered for the current WebView. */
    private var boundOriginRule: String? = null

    /** Injectable profile assignment for testing. */
    internal var profileAssigner: (WebView) -> ProfileGate.Mode = { wv -> ProfileGate.assign(wv) }

    /** Injectable profile release for testing. */
    internal var profileReleaser: () -> Unit = { ProfileGate.release() }

    /** URL loader hook for testing. Default calls [WebView.loadUrl]. */
    internal var urlLoader: (WebView, String) -> Unit = { wv, url -> wv.loadUrl(url) }

    /** The isolation mode from the most recent successful profile assignment. */
    private var profileMode: ProfileGate.Mode? = null

    internal val profileModeForTesting: ProfileGate.Mode?
        get() = profileMode

    /** The URL passed to the most recent WebView load. Test-only. */
    internal var loadedUrlForTesting: String? = null
        private set

    internal val executionContextForTesting: ExecutionContext?
        get() = executionContext

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Track every user touch that lands on the placement surface so a bridge click can be told apart
        // from an unanchored automatic one.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // The same clock is read in the CLICK branch, so the two values can be subtracted
            // directly.
            lastTouchUptimeMs = SystemClock.uptimeMillis()
        }
        // The touch is only recorded; returning the superclass result leaves the gesture with the
        // WebView.
        return super.onInterceptTouchEvent(ev)
    }

    @MainThread
    internal fun execute(context: ExecutionContext) {
        // Releasing the previous WebView, bridge and profile before the flags reset means a
        // re-execute never mixes state from two loads.
        teardownWebView()
        this.executionContext = context
        didSignalLoad = false
        didSettleLoading = false
        didDispatchInteractive = false
        didFail = false
        loadedUrlForTesting = null
        // A touch made during an earlier load cannot authorize a click in this one.
        lastTouchUptimeMs = 0
        // The indicator is shown before any failure path, so the settleLoadingOnce call inside
        // fail always has something to hide.
        context.callbacks.onShouldShowLoadingIndicator?.invoke()
        val wv = try {
            WebView(this.context)
        } catch (_: Exception) {
            // WebView construction failed — surface placementLoadError.
            fail(FalconError.PlacementLoadError)
            return
        }

        // Assign the per-load WebView profile BEFORE the first navigation. A FAILED profile fails closed,
        // surfacing placementLoadError without exposing an unprofiled WebView.
        profileMode = profileAssigner(wv)
        // The WebView was never attached, so it is destroyed here directly rather than through
        // teardownWebView.
        if (profileMode == ProfileGate.Mode.FAILED) {
            this.profileMode = null
            wv.destroy()
            fail(FalconError.PlacementLoadError)
            return
        }

        // Lock navigation to the placement host.
        val allowedHost = NavigationPolicy.hostOf(context.url)
        // configureWebView sets bridge, bridgeMode and boundOriginRule as side effects; the check
        // below reads bridgeMode from that call.
        configureWebView(wv, allowedHost, context.url)
        // No resolved bridge mode means the bridge could not be installed: fail the placement rather
        // than present an interactive surface without it.
        if (bridgeMode == BridgeBinder.Mode.NONE) {
            // teardownWebView only cleans up the view stored in webView, which is not set yet, so
            // this path undoes bridge, view and profile by hand.
            bridge?.detach()
            bridge = null
            wv.destroy()
            profileReleaser()
            profileMode = null
            fail(FalconError.PlacementLoadError)
            return
        }
        // Attaching only after the bridge is installed means no bridgeless surface is ever shown.
        addView(
            wv,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )
        this.webView = wv
        loadedUrlForTesting = context.url
        urlLoader(wv, context.url)
    }

    internal fun loadHtmlForTesting(html: String) {
        // Without an active execution there is no base URL, so nothing loads.
        val ctx = executionContext ?: return
        webView?.loadDataWithBaseURL(ctx.url, html, "text/html", "utf-8", null)
    }

    /**
     * Clearing executionContext as well makes later bridge messages return early and stops fail
     * from reaching callbacks.
     */
    internal fun teardownForHostRemoval() {
        teardownWebView()
        executionContext = null
    }

    private fun teardownWebView() {
        bridge?.detach()
        bridge = null
        heightAnimator?.cancel()
        heightAnimator = null
        // When webView is already null, only the field resets below run and profileReleaser is not
        // called.
        webView?.let { wv ->
            wv.stopLoading()
            // Remove the bridge BEFORE destroying, so no JS bridge path survives the host; then throw
            // away cache/history.
            BridgeBinder.unbind(wv, bridgeMode)
            // The WebView is destroyed right after this, so this cleanup covers the load that ran
            // in it.
            wv.clearCache(true)
            wv.clearHistory()
            removeView(wv)
            wv.destroy()
            // Release the per-load session profile.
            profileReleaser()
        }
        webView = null
        // Reset only after unbind, which needs the mode the bridge was installed with.
        bridgeMode = BridgeBinder.Mode.NONE
        boundOriginRule = null
        profileMode = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(wv: WebView, allowedHost: String?, url: String) {
        wv.settings.apply {
            // Hardened settings: ordinary rendering capabilities only, no file or content access.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // Never load insecure content into a secure page.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Deny third-party cookies for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false)
        // The host background shows through until the content reports a height.
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.overScrollMode = OVER_SCROLL_NEVER
        wv.setVerticalScrollBarEnabled(false)
        wv.setHorizontalScrollBarEnabled(false)

        // Install the JS bridge.
        val b = WebViewBridge { onBridgeMessage(it) }
        bridge = b
        bridgeMode = bridgeBinder(wv, b, url)
        // Kept for the origin comparison in onPageStarted.
        boundOriginRule = BridgeBinder.originRuleFor(url)

        // Policy-based allowlist via shouldOverrideUrlLoading.
        wv.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView navigate and true cancels. OpenExternally always
            // cancels, even when clickPresenter throws.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean =
                when (val decision = NavigationPolicy.decide(
                    request.url?.toString(),
                    request.isForMainFrame,
                    request.hasGesture(),
                    allowedHost,
                    request.url?.host,
                )) {
                    is NavigationPolicy.Decision.Allow -> false
                    is NavigationPolicy.Decision.Block -> true
                    is NavigationPolicy.Decision.OpenExternally -> {
                        // Open externally, never allowing the renderer to navigate.
                        try {
                            clickPresenter(decision.url)
                        } catch (_: Throwable) {
                            // Delivery errors are suppressed.
                        }
                        true
                    }
                }

            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                if (url != null && url != "about:blank") {
                    // A main-frame navigation may only move within the registered host + bridge origin.
                    // Compare the full hostname (case-insensitive), not domain suffixes.
                    val host = Uri.parse(url).host
                    val onAllowedHost = allowedHost != null && host != null &&
                        host.equals(allowedHost, ignoreCase = true)
                    // In every mode except WEB_MESSAGE_LISTENER this half of the check is always
                    // true.
                    val onBridgedOrigin = bridgeMode != BridgeBinder.Mode.WEB_MESSAGE_LISTENER ||
                        BridgeBinder.originRuleFor(url) == boundOriginRule
                    if (onAllowedHost && onBridgedOrigin) return
                    v.stopLoading()
                    fail(FalconError.PlacementLoadError)
                    // Teardown is posted so the WebView is not destroyed inside its own callback.
                    // The identity check skips it if execute has already swapped in a new WebView.
                    val wv = webView
                    post {
                        if (webView === wv) teardownWebView()
                    }
                }
            }

            // A load error or HTTP error on the main frame fails closed with placementLoadError.
            override fun onReceivedError(v: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame errors fail the placement; subresource errors are ignored.
                if (request.isForMainFrame) fail(FalconError.PlacementLoadError)
            }

            override fun onReceivedHttpError(
                v: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                // Any HTTP error status on the main document fails the placement the same way.
                if (request.isForMainFrame) fail(FalconError.PlacementLoadError)
            }
        }
    }

    @MainThread
    internal fun updateHeight(heightPx: Int) {
        heightAnimator?.cancel()
        heightAnimator = null
        onHeightChange?.invoke(heightPx)
        // When this view has no layoutParams yet, the fallback is a new MATCH_PARENT-wide params
        // object.
        val lp = layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        // A zero duration, or a view not attached to a window, applies the height at once.
        if (heightAnimationDurationMs > 0 && isAttachedToWindow) {
            // MATCH_PARENT and WRAP_CONTENT are negative, so the measured height is used instead.
            // For example, lp.height -1 with a measured 400 animates 400 to heightPx.
            val start = if (lp.height >= 0) lp.height else height
            val anim = ValueAnimator.ofInt(start, heightPx).apply {
                duration = heightAnimationDurationMs
                // Reassigning layoutParams on every frame triggers a new layout pass for each
                // animated value.
                addUpdateListener { valueAnimator ->
                    layoutParams = layoutParams.also { it.height = valueAnimator.animatedValue as Int }
                }
            }
            anim.start()
            heightAnimator = anim
        } else {
            lp.height = heightPx
            layoutParams = lp
        }
    }

    /** Hides the host loading indicator exactly once per execution. */
    private fun settleLoadingOnce() {
        // Reached from both load and failure paths, so whichever comes first hides the indicator.
        if (didSettleLoading) return
        didSettleLoading = true
        executionContext?.callbacks?.onShouldHideLoadingIndicator?.invoke()
    }

    /** Dispatches `onLoad` exactly once per execution. */
    private fun signalLoadedOnce() {
        // Loaded also hides the loading indicator once.
        settleLoadingOnce()
        if (didSignalLoad) return
        didSignalLoad = true
        executionContext?.callbacks?.onLoad?.invoke()
    }

    /** Fires exactly one `onError` + `PlacementFailure` per execution. */
    private fun fail(error: FalconError) {
        // The flag is set before any callback runs, so a failure raised from inside a callback is
        // ignored.
        if (didFail) return
        didFail = true
        settleLoadingOnce()
        // Without an execution context the flag is still consumed, but nothing is dispatched.
        val ctx = executionContext ?: return
        ctx.callbacks.onError?.invoke(error)
        // An empty layoutId skips the event, while onError still fires.
        if (ctx.layoutId.isNotEmpty()) {
            ctx.events.dispatch(ctx.layoutId, FalconEvent.PlacementFailure(error))
        }
    }

    /** Applies every bridge message on the main thread. */
    @MainThread
    internal fun onBridgeMessage(message: BridgeMessage) {
        // Messages arriving after host removal or a close or unload are dropped here.
        val context = executionContext ?: return
        when (message.name) {
            BridgeMessage.Name.RESIZE -> {
                val raw = message.height ?: return
                // NaN, infinite and negative heights are ignored.
                if (!raw.isFinite() || raw < 0) return
                // raw is scaled by display density; for example, 120.5 at density 2.0 gives 241
                // px.
                val sizePx = (raw * resources.displayMetrics.density).roundToInt()
                updateHeight(sizePx)
                settleLoadingOnce()
                // A zero height hides the indicator but does not count as loaded.
                if (raw > 0) signalLoadedOnce()
            }
            BridgeMessage.Name.LOADED -> {
                signalLoadedOnce()
            }
            BridgeMessage.Name.ERROR -> {
                fail(FalconError.PlacementLoadError)
            }
            BridgeMessage.Name.VIEWABLE -> {
                // Report placementInteractive exactly once per execution.
                if (didDispatchInteractive) return
                didDispatchInteractive = true
                if (context.layoutId.isNotEmpty()) {
                    context.events.dispatch(context.layoutId, FalconEvent.PlacementInteractive)
                }
            }
            BridgeMessage.Name.CLICK -> {
                // Honour a click-through only after a recent user touch. The trigger is one-shot: it is
                // consumed by the first click, so later duplicates are ignored.
                val sinceTouch = SystemClock.uptimeMillis() - lastTouchUptimeMs
                // With a touch at 10_000 ms, a click at 12_500 ms (2_500 elapsed) is honoured, and
                // one at 13_001 ms (3_001 elapsed) is rejected.
                if (lastTouchUptimeMs == 0L || sinceTouch > clickGestureWindowMs) return
                // The touch is consumed before the URL check, so a CLICK without a clickUrl still
                // uses it up.
                lastTouchUptimeMs = 0
                val rawUrl = message.clickUrl ?: return
                try {
                    // A presenter exception is swallowed so one bad URL cannot break message
                    // handling.
                    clickPresenter(rawUrl)
                } catch (_: Throwable) {
                    // Delivery errors from hostile content are suppressed so the dispatcher does not throw.
                }
            }
            BridgeMessage.Name.CLOSE, BridgeMessage.Name.UNLOAD -> {
                // Close/unload → destroy, zero-size, onUnload, placementCompleted.
                teardownWebView()
                updateHeight(0)
                context.callbacks.onUnload?.invoke()
                if (context.layoutId.isNotEmpty()) {
                    context.events.dispatch(context.layoutId, FalconEvent.PlacementCompleted)
                }
                // Later messages become no-ops until the next execute.
                executionContext = null
            }
        }
    }
}

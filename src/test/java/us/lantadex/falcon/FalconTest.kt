/*
 * Drives the SDK end to end under Robolectric as an app and its page would: initSdk and execute
 * fill a FalconEmbeddedView, then bridge messages, client callbacks, touches and started
 * activities show what the view and callbacks do. The top-level helpers, also used by the Compose
 * test, build event JSON, reach the view's WebView and bridge, and deliver a message. Delivery
 * drains the main looper because the bridge posts each message to the main handler. Falcon and
 * ProfileGate hold global state, so both are reset after every test.
 */
package us.lantadex.falcon

import android.net.Uri
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import us.lantadex.falcon.FalconError.InitNotCalled
import us.lantadex.falcon.FalconError.PlacementLoadError

/** Shared by the tests that drive a placement as an app and its page would. */
internal val attributes = mapOf("placement_details" to mapOf("view" to "home", "layout_id" to "L1"), "email" to "a@b.c")

/**
 * data is spliced in as raw JSON, so callers pass object text; the default gives an empty object.
 */
internal fun event(name: String, data: String = "{}") = """{"type":"event","name":"$name","data":$data}"""

/**
 * The WebView sits at child 0; once teardown has removed it, this returns null.
 */
internal fun webViewOf(view: FalconEmbeddedView) = view.getChildAt(0) as WebView?

/** The interface the page's script calls as "Android". */
internal fun pageOf(view: FalconEmbeddedView) = shadowOf(webViewOf(view)).getJavascriptInterface("Android") as WebViewBridge

/**
 * Idling runs the handler post the bridge makes, so the message has been handled when this
 * returns.
 */
internal fun WebViewBridge.post(json: String) {
    postMessage(json)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * xhdpi gives density 2, so a page height of 120.5 becomes 241 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class FalconTest {
    private val app = RuntimeEnvironment.getApplication()
    private val errors = mutableListOf<Exception>()
    private val events = mutableListOf<FalconEvent>()

    @After
    fun reset() {
        Falcon.resetForTesting()
        ProfileGate.resetForTesting()
    }

    @Test
    fun showsPlacementInline() {
        // The mapping key is layout_id/view from the attributes, so L1/home turns the path segment
        // into home-v2.
        Falcon.initSdk(app, "k1", FalconConfig(placementMapping = mapOf("L1/home" to "home-v2")))
        val view = FalconEmbeddedView(app)
        Falcon.execute(attributes, FalconPlacement.Inline(view), FalconStyle(slotPadding = 12), isSandbox = true)
        // Query order is apiKey, sdkToken, the at.* attributes, the style.* values, then sandbox;
        // only email becomes an at. parameter, its @ encoded as %40, since placement_details is a
        // nested map.
        val url = shadowOf(webViewOf(view)).lastLoadedUrl
        // The token differs per load, so it is read back rather than predicted, and a second
        // execute must yield a different one.
        val token = Uri.parse(url).getQueryParameter("sdkToken")
        assertEquals(
            "https://pr.placements.example/home-v2?apiKey=k1&sdkToken=$token&at.email=a%40b.c&style.slotPadding=12&sandbox=true",
            url,
        )
        Falcon.execute(attributes, FalconPlacement.Inline(view))
        assertNotEquals(token, Uri.parse(shadowOf(webViewOf(view)).lastLoadedUrl).getQueryParameter("sdkToken"))
    }

    @Test
    fun reportsFailures() {
        // Registered before initSdk, the handler still receives the InitNotCalled failure for
        // layout L1.
        Falcon.events("L1") { events += it }
        val view = FalconEmbeddedView(app)
        Falcon.execute(attributes, FalconPlacement.Inline(view), onError = { errors += it })
        Falcon.initSdk(app, "k1")
        // placement_details lacks a view, so there is no placement name and execute reports a load
        // error.
        val noView = mapOf("placement_details" to mapOf("layout_id" to "L1"))
        Falcon.execute(noView, FalconPlacement.Inline(view), onError = { errors += it })
        // A non-http(s) base URL makes UrlBuilder return null, which also surfaces as a load
        // error.
        Falcon.initSdk(app, "k1", FalconConfig(baseUrl = "ftp://x"))
        Falcon.execute(attributes, FalconPlacement.Inline(view), onError = { errors += it })
        assertEquals(listOf(InitNotCalled, PlacementLoadError, PlacementLoadError), errors)
        // Each onError call is matched by a PlacementFailure event with the same error, in the
        // same order, and no failure attaches a WebView.
        assertEquals(errors, events.map { (it as FalconEvent.PlacementFailure).error })
        assertEquals(0, view.childCount)
    }

    @Test
    fun pageMessagesDriveTheView() {
        var loads = 0
        var unloads = 0
        Falcon.initSdk(app, "k1")
        Falcon.events("L1") { events += it }
        val view = FalconEmbeddedView(app)
        Falcon.execute(
            attributes, FalconPlacement.Inline(view),
            onLoad = { loads++ }, onUnload = { unloads++ }, onError = { errors += it },
        )
        val webView = webViewOf(view)!!
        val page = pageOf(view)
        // The first resize sets the height and already counts as the load; a later loaded message
        // does not call onLoad again.
        page.post(event("resize", """{"height":120.5}"""))
        assertEquals(241 to 1, view.layoutParams.height to loads)
        page.post(event("loaded"))
        assertEquals(1, loads)
        page.post(event("error"))
        // Truncated JSON fails to parse and is dropped, so only the error message reaches onError.
        page.post("{\"type\":\"event\",")
        assertEquals(listOf(PlacementLoadError), errors)
        // close tears down: the WebView leaves the view and is destroyed, the height returns to 0
        // and onUnload runs once.
        page.post(event("close"))
        assertEquals(0, view.childCount)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(0, view.layoutParams.height)
        assertEquals(1, unloads)
        // After close the bridge is detached, so neither message changes the height or adds an
        // error.
        page.post(event("resize", """{"height":50}"""))
        page.post(event("error"))
        assertEquals(0, view.layoutParams.height)
        assertEquals(listOf(PlacementLoadError), errors)
        // Resize and loaded raise no events here; the error and the close give a failure and then
        // PlacementCompleted.
        assertEquals(listOf(PlacementLoadError, FalconEvent.PlacementCompleted), events.map { (it as? FalconEvent.PlacementFailure)?.error ?: it })
    }

    @Test
    fun eventsReachTheHandlerRegisteredLast() {
        val replaced = mutableListOf<FalconEvent>()
        Falcon.initSdk(app, "k1")
        // A second registration for the same layout replaces the first, which then receives
        // nothing.
        Falcon.events("L1") { replaced += it }
        Falcon.events("L1") { events += it }
        val view = FalconEmbeddedView(app)
        Falcon.execute(attributes, FalconPlacement.Inline(view))
        // Two viewable messages yield one PlacementInteractive, and unload yields
        // PlacementCompleted.
        pageOf(view).run { post(event("viewable")); post(event("viewable")); post(event("unload")) }
        assertEquals(listOf(FalconEvent.PlacementInteractive, FalconEvent.PlacementCompleted), events)
        assertEquals(emptyList<FalconEvent>(), replaced)
        // With the handler removed, the new placement's events go nowhere, so the count stays at
        // 2.
        Falcon.removeEventsHandler("L1")
        Falcon.execute(attributes, FalconPlacement.Inline(view))
        pageOf(view).post(event("viewable"))
        assertEquals(2, events.size)
    }

    @Test
    fun clickOpensOutsideOncePerRecentTouch() {
        Falcon.initSdk(app, "k1")
        val view = FalconEmbeddedView(app)
        Falcon.execute(attributes, FalconPlacement.Inline(view))
        val page = pageOf(view)
        val click = event("click", """{"clickUrl":"https://shop.example/x"}""")
        // An ACTION_DOWN dispatched to the view is what lets a following click open; without one
        // the first click opens nothing.
        fun touch() = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        page.post(click)
        assertNull(shadowOf(app).nextStartedActivity)
        touch()
        page.post(click)
        val opened = shadowOf(app).nextStartedActivity
        // The click URL opens as a VIEW intent carrying a Custom Tabs session extra.
        assertEquals(Intent.ACTION_VIEW to "https://shop.example/x", opened.action to opened.dataString)
        assertTrue(opened.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // A second click on the same touch opens nothing; the final null check covers it together
        // with the last click.
        page.post(click)
        touch()
        // After 3,001 ms of looper time that touch no longer counts, so the next click opens
        // nothing too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_001))
        page.post(click)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Only the URL, the main-frame flag and the gesture flag vary; every request is a GET with no
     * headers.
     */
    private fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun navigationStaysOnThePlacementHost() {
        val presented = mutableListOf<String>()
        // A host-lookup failure, used for both a subresource and a main-frame load.
        val loadError = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "lookup"
        }
        Falcon.initSdk(app, "k1")
        // Attached to a window, so that the teardown the client posts runs.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FalconEmbeddedView(activity).also { activity.setContentView(it) }
        view.clickPresenter = { presented += it }
        Falcon.execute(attributes, FalconPlacement.Inline(view), onError = { errors += it })
        var webView = webViewOf(view)!!
        var client = shadowOf(webView).webViewClient
        // An off-host main-frame navigation with a gesture returns true, so the WebView does not
        // load it, and the URL goes to the click presenter.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://shop.example/x", gesture = true)))
        assertEquals(listOf("https://shop.example/x"), presented)
        // On the placement host false is returned, letting the WebView load the page in place.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://pr.placements.example/next")))
        // Off-host without a gesture is blocked and not presented, so the list keeps one entry.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        // A failing subresource is ignored; only the main-frame failure below reports a load
        // error.
        client.onReceivedError(webView, request("https://cdn.example/a.js", mainFrame = false), loadError)
        assertEquals(emptyList<Exception>(), errors)
        client.onReceivedError(webView, request("https://pr.placements.example/home"), loadError)
        assertEquals(listOf(PlacementLoadError), errors)

        Falcon.execute(attributes, FalconPlacement.Inline(view), onError = { errors += it })
        webView = webViewOf(view)!!
        client = shadowOf(webView).webViewClient
        // Two page starts on a foreign host add only one error, and the teardown they cause runs
        // once the looper idles.
        client.onPageStarted(webView, "https://other.example/", null)
        client.onPageStarted(webView, "https://other.example/", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PlacementLoadError, PlacementLoadError), errors)
        assertEquals(0, view.childCount)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun setupFailuresLoadNothing() {
        Falcon.initSdk(app, "k1")
        val view = FalconEmbeddedView(app)
        // Profile creation throws, so assignment fails and execute reports a load error without
        // loading.
        view.profileAssigner = { ProfileGate.assign(it, { true }, { _, _ -> error("no profile") }) }
        Falcon.execute(attributes, FalconPlacement.Inline(view), onError = { errors += it })
        view.profileAssigner = { ProfileGate.assign(it) }
        // Adding the message listener throws, so binding fails and this load is abandoned as well.
        view.bridgeBinder = { wv, bridge, url -> BridgeBinder.bind(wv, bridge, url, { true }) { _, _, _ -> error("no listener") } }
        Falcon.execute(attributes, FalconPlacement.Inline(view), onError = { errors += it })
        assertEquals(listOf(PlacementLoadError, PlacementLoadError), errors)
        assertEquals(0, view.childCount)
        assertNull(view.loadedUrlForTesting)
        // The profile taken by the second run was released again, leaving no live hosts.
        assertEquals(0, ProfileGate.liveCountForTesting)
    }
}

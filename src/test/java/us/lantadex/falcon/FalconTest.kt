package us.lantadex.falcon

import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import us.lantadex.falcon.FalconError.InitNotCalled
import us.lantadex.falcon.FalconError.PlacementLoadError

/** Shared by the tests that drive a placement as an app and its page would. */
internal val attributes = mapOf("placement_details" to mapOf("view" to "home", "layout_id" to "L1"), "email" to "a@b.c")

internal fun event(name: String, data: String = "{}") = """{"type":"event","name":"$name","data":$data}"""

internal fun webViewOf(view: FalconEmbeddedView) = view.getChildAt(0) as WebView?

/** The interface the page's script calls as "Android". */
internal fun pageOf(view: FalconEmbeddedView) = shadowOf(webViewOf(view)).getJavascriptInterface("Android") as WebViewBridge

internal fun WebViewBridge.post(json: String) {
    postMessage(json)
    shadowOf(Looper.getMainLooper()).idle()
}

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
        Falcon.initSdk(app, "k1", FalconConfig(placementMapping = mapOf("L1/home" to "home-v2")))
        val view = FalconEmbeddedView(app)
        Falcon.execute(attributes, FalconPlacement.Inline(view), FalconStyle(slotPadding = 12), isSandbox = true)
        val url = shadowOf(webViewOf(view)).lastLoadedUrl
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
        Falcon.events("L1") { events += it }
        val view = FalconEmbeddedView(app)
        Falcon.execute(attributes, FalconPlacement.Inline(view), onError = { errors += it })
        Falcon.initSdk(app, "k1")
        val noView = mapOf("placement_details" to mapOf("layout_id" to "L1"))
        Falcon.execute(noView, FalconPlacement.Inline(view), onError = { errors += it })
        Falcon.initSdk(app, "k1", FalconConfig(baseUrl = "ftp://x"))
        Falcon.execute(attributes, FalconPlacement.Inline(view), onError = { errors += it })
        assertEquals(listOf(InitNotCalled, PlacementLoadError, PlacementLoadError), errors)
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
        page.post(event("resize", """{"height":120.5}"""))
        assertEquals(241 to 1, view.layoutParams.height to loads)
        page.post(event("loaded"))
        assertEquals(1, loads)
        page.post(event("error"))
        page.post("{\"type\":\"event\",")
        assertEquals(listOf(PlacementLoadError), errors)
        page.post(event("close"))
        assertEquals(0, view.childCount)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(0, view.layoutParams.height)
        assertEquals(1, unloads)
        page.post(event("resize", """{"height":50}"""))
        page.post(event("error"))
        assertEquals(0, view.layoutParams.height)
        assertEquals(listOf(PlacementLoadError), errors)
        assertEquals(listOf(PlacementLoadError, FalconEvent.PlacementCompleted), events.map { (it as? FalconEvent.PlacementFailure)?.error ?: it })
    }
}

/*
 * Runs the Compose host of an inline placement inside a Robolectric activity. It composes the
 * placement, lets the main looper run, finds the embedded view and feeds a resize through the page
 * bridge. It then drops the composable and checks the teardown. Global SDK and ProfileGate state
 * is cleared after each test, so one test's init cannot reach the next.
 */
package us.lantadex.falcon

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * At xhdpi the density is 2, so a page height of 100 becomes 200 pixels in the host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class FalconEmbeddedTest {

    @After
    fun reset() {
        Falcon.resetForTesting()
        ProfileGate.resetForTesting()
    }

    /**
     * Depth-first search that tests the view itself first; null when no embedded view exists,
     * which makes the later !! fail the test.
     */
    private fun find(view: View): FalconEmbeddedView? = view as? FalconEmbeddedView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    @Test
    fun composeHostShowsSizesAndReleasesThePlacement() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Falcon.initSdk(activity, "k1")
        var loads = 0
        val shown = mutableStateOf(true)
        // Wrapping its content lets the host take the height the composable asks for.
        val host = ComposeView(activity).apply {
            // The path segment expected below, home, is the view named in the shared attributes,
            // appended to this base URL.
            setContent { if (shown.value) FalconEmbedded(attributes, config = FalconConfig("https://other.example"), onLoad = { loads++ }) }
        }
        activity.setContentView(host, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Idling lets composition, layout and the first load run before anything is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = find(activity.window.decorView)!!
        val webView = webViewOf(view)!!
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://other.example/home?apiKey=k1&"))
        pageOf(view).post(event("resize", """{"height":100}"""))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The host wraps its content, so it takes the 200 pixels the resize asked for, and that
        // first resize is also the one load.
        assertEquals(200, host.height)
        assertEquals(1, loads)
        // Leaving composition must remove the WebView from the view and destroy it.
        shown.value = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, view.childCount)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}

/*
 * Checks each rule the placement code rests on by itself: navigation decisions, which click URLs
 * open, bridge binding and delivery, message parsing, attribute and style mapping, and
 * ProfileGate's count of live hosts. Lambdas passed to bind and assign choose feature support and
 * how platform calls turn out, so failing branches run without real WebView features. ProfileGate
 * keeps a global count, so it is reset after each test.
 */
package us.lantadex.falcon

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import us.lantadex.falcon.BridgeBinder.Mode.JAVASCRIPT_INTERFACE
import us.lantadex.falcon.BridgeBinder.Mode.NONE
import us.lantadex.falcon.BridgeBinder.Mode.WEB_MESSAGE_LISTENER
import us.lantadex.falcon.NavigationPolicy.Decision

/** The rules the jobs rest on, each part on its own. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() = ProfileGate.resetForTesting()

    @Test
    fun navigationPolicyDecisions() {
        val host = "pr.placements.example"
        // With the first flag false any URL is allowed, even on another host.
        assertEquals(Decision.Allow, NavigationPolicy.decide("https://other.example/", false, false, host))
        // With it true, a null URL is blocked while about:blank is allowed.
        assertEquals(Decision.Block, NavigationPolicy.decide(null, true, false, host))
        assertEquals(Decision.Allow, NavigationPolicy.decide("about:blank", true, false, host))
        assertEquals(Decision.Allow, NavigationPolicy.decide("https://PR.Placements.Example/x", true, false, host))
        // Host comparison ignores case, but a host that only begins with the placement host is
        // blocked, so the whole host must match.
        assertEquals(Decision.Block, NavigationPolicy.decide("https://pr.placements.example.evil/", true, false, host))
    }

    @Test
    fun clickOpenerSchemes() {
        ClickOpener.open(app, "mailto:a@b.c")
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:a@b.c", mail.action to mail.dataString)
        // NEW_TASK is set, which starting an activity from an application context requires.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, mail.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // None of these starts anything: javascript, intent and file URLs, and text with no
        // scheme.
        listOf("javascript:alert(1)", "intent://x#Intent;end", "file:///etc/hosts", "shop.example/x").forEach {
            ClickOpener.open(app, it)
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bridgeBindingAndDelivery() {
        val webView = WebView(app)
        val received = mutableListOf<BridgeMessage.Name>()
        val bridge = WebViewBridge { received += it.name }
        var rules: Set<String>? = null
        // With the feature reported, the web message listener is used; its origin rule keeps the
        // scheme, the lowercased host and the port, and drops path and query.
        assertEquals(WEB_MESSAGE_LISTENER, BridgeBinder.bind(webView, bridge, "https://Host.Example:8443/p?q", { true }) { _, _, r -> rules = r })
        assertEquals(setOf("https://host.example:8443"), rules)
        // A non-http(s) URL yields no origin, so nothing is bound.
        assertEquals(NONE, BridgeBinder.bind(webView, bridge, "ftp://host.example/", { true }))
        // If adding the listener throws, bind reports NONE.
        assertEquals(NONE, BridgeBinder.bind(webView, bridge, "https://host.example/", { true }) { _, _, _ -> error("no listener") })
        // Without the feature the bridge itself is registered as the Android interface.
        assertEquals(JAVASCRIPT_INTERFACE, BridgeBinder.bind(webView, bridge, "https://host.example/", { false }))
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("Android"))

        BridgeBinder.forward(WebMessageCompat(event("loaded")), bridge)
        bridge.postMessage(null)
        bridge.postMessage(event("close"))
        // Nothing arrives until the main looper runs; the null message is dropped and the other
        // two arrive in order.
        assertEquals(emptyList<BridgeMessage.Name>(), received)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(BridgeMessage.Name.LOADED, BridgeMessage.Name.CLOSE), received)
        bridge.postMessage(event("viewable"))
        // Detaching before the looper runs drops the already posted viewable message.
        bridge.detach()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, received.size)
    }

    @Test
    fun bridgeMessageParsing() {
        // Only type event is accepted, and unknown names or names in another case are rejected.
        assertNull(BridgeMessage.parse("""{"type":"command","name":"close"}"""))
        assertNull(BridgeMessage.parse(event("scroll")))
        assertNull(BridgeMessage.parse(event("CLOSE")))
        // A message with 65,536 characters of padding is rejected though its fields are valid, so
        // a length limit applies at or below that size.
        assertNull(BridgeMessage.parse(event("resize", """{"height":1,"pad":"${"x".repeat(65_536)}"}""")))
        // resize without data still parses with a null height, and an integer height comes back as
        // a Double.
        val bare = BridgeMessage.parse("""{"type":"event","name":"resize"}""")!!
        assertEquals(BridgeMessage.Name.RESIZE to null, bare.name to bare.height)
        assertEquals(2.0, BridgeMessage.parse(event("resize", """{"height":2}"""))!!.height)
    }

    @Test
    fun attributeMapping() {
        // Precedence for the placement name: layout_id/view, then view, then layout_id, then the
        // view itself.
        fun placement(vararg mapping: Pair<String, String>) =
            AttributeMapper.map(attributes + ("placement_details" to mapOf("view" to "home", "layout_id" to "L1")), FalconConfig(placementMapping = mapOf(*mapping)))!!.placement
        assertEquals("a", placement("L1" to "c", "home" to "b", "L1/home" to "a"))
        assertEquals("b", placement("L1" to "c", "home" to "b"))
        assertEquals("c", placement("L1" to "c"))
        assertEquals("home", placement())
        // A numeric layout_id of 42.0 becomes the text 42, both in the mapping key and in the
        // result.
        val numeric = AttributeMapper.map(mapOf("placement_details" to mapOf("view" to "home", "layout_id" to 42.0)), FalconConfig(placementMapping = mapOf("42/home" to "a")))!!
        assertEquals("42" to "a", numeric.layoutId to numeric.placement)
        val mapped = AttributeMapper.map(
            mapOf(
                "placement_details" to mapOf("view" to "home"),
                "user_details" to mapOf("first_name" to "Ann"),
                "FirstName" to "Bob", "count" to 3.0, "ratio" to 3.5, "ok" to true,
                "tags" to listOf("x"), "nested" to mapOf("a" to 1), "none" to null,
            ),
            FalconConfig(),
        )!!
        // The user_details first name wins over the top-level FirstName, and keys are lowercased;
        // 3.0 becomes 3, 3.5 and true keep their text, and the list, the map, the null and
        // placement_details give no at. parameter.
        assertEquals(mapOf("at.firstname" to "Ann", "at.count" to "3", "at.ok" to "true", "at.ratio" to "3.5"), mapped.atParams)
    }

    @Test
    fun styleQueryParams() {
        val style = FalconStyle(
            fontFamily = "serif", acceptButtonTextColor = 0x8000FF00.toInt(), slotPadding = 4,
            widgetBackgroundColor = 0xFFFF0000.toInt(),
        )
        // Output keeps this fixed order whatever the argument order; colours go out as #RRGGBB
        // when opaque, else #RRGGBBAA, so 0x8000FF00 moves alpha 80 to the end as #00FF0080.
        assertEquals(
            listOf(
                "style.widgetBackgroundColor" to "#FF0000", "style.slotPadding" to "4",
                "style.acceptButtonTextColor" to "#00FF0080", "style.fontFamily" to "serif",
            ),
            style.queryParams(),
        )
    }

    @Test
    fun profileGateCountsHostsAndWipes() {
        val webView = WebView(app)
        val wipes = mutableListOf<String>()
        fun assign(supported: Boolean) = ProfileGate.assign(webView, { supported }, { _, _ -> }, { true }, { wipes += it })
        fun release() = ProfileGate.release({ true }) { wipes += it }
        // A fallback host alone wipes nothing when released.
        assertEquals(ProfileGate.Mode.FALLBACK, assign(false))
        release()
        assertEquals(emptyList<String>(), wipes)
        assertEquals(ProfileGate.Mode.ISOLATED, assign(true))
        assertEquals(ProfileGate.Mode.ISOLATED, assign(true))
        assertEquals(ProfileGate.Mode.FALLBACK, assign(false))
        // One wipe has already run during these assigns, with no release since the first isolated
        // one.
        assertEquals(listOf(ProfileGate.PROFILE_NAME), wipes)
        assertEquals(ProfileGate.Mode.FAILED, ProfileGate.assign(webView, { true }, { _, _ -> error("no profile") }))
        // The failed assign is not counted, leaving the two isolated hosts and the fallback.
        assertEquals(3, ProfileGate.liveCountForTesting)
        release()
        release()
        assertEquals(1, wipes.size)
        release()
        release()
        // Releases that leave hosts live do not wipe; the last two releases together add exactly
        // one wipe.
        assertEquals(2, wipes.size)

        ProfileGate.resetForTesting()
        // After a reset, a throwing feature check or a throwing further check does not stop assign
        // from returning FALLBACK and ISOLATED.
        assertEquals(ProfileGate.Mode.FALLBACK, ProfileGate.assign(webView, { error("no feature check") }))
        assertEquals(ProfileGate.Mode.ISOLATED, ProfileGate.assign(webView, { true }, { _, _ -> }, { error("no feature check") }))
        ProfileGate.release({ true }) { error("no wipe") }
        ProfileGate.release({ true }) { error("no wipe") }
        // A throwing wipe does not keep the count from falling to zero.
        assertEquals(0, ProfileGate.liveCountForTesting)
    }
}

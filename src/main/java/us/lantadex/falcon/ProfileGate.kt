/*
 * Puts each widget WebView in one shared named profile when WebView supports profiles. It counts
 * live hosts so the profile's browsing data is deleted on the first isolated use and again when
 * the last counted host is released. assign and release are meant for the main thread and should
 * be paired per counted host. Feature checks, assignment and deletion are passed in as functions
 * with real defaults, so tests can replace them.
 */
package us.lantadex.falcon

import android.webkit.WebView
import androidx.annotation.MainThread
import androidx.webkit.ProfileStore
import androidx.webkit.WebStorageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.atomic.AtomicInteger

/**
 * Isolates the embedded widget storage under one dedicated WebView profile when
 * the library can, while preserving the shared-storage fallback where
 * WebView does not support profiles.
 */
public object ProfileGate {
    /**
     * How a WebView host was prepared.
     *
     * - ISOLATED: assigned to `PROFILE_NAME`.
     * - FALLBACK: profiles are unsupported; storage is shared with the host app.
     * - FAILED:   assigning the profile threw; the failure is reported instead of
     *   being rethrown.
     */
    public enum class Mode { ISOLATED, FALLBACK, FAILED }

    /** Dedicated WebView profile name for every Falcon host in this process. */
    public const val PROFILE_NAME: String = "us.lantadex.falcon"

    /**
     * Hosts counted by assign (ISOLATED or FALLBACK) and not yet released; FAILED hosts are never
     * counted.
     */
    private var liveCount: Int = 0
    /**
     * Set on the first ISOLATED assign and kept for the process, so the first-use wipe runs once.
     */
    private var didFirstUseWipe: Boolean = false
    /**
     * Once true it stays true until resetForTesting, so release can wipe even if later hosts fell
     * back.
     */
    private var acquiredProfile: Boolean = false

    // Number of issued browsing-data deletions whose completion callback has not
    // fired yet.
    private val inFlightWipes: AtomicInteger = AtomicInteger(0)

    /**
     * Prepare [webView] before its first `loadUrl` and reference-count the
     * surface that owns it. The first successful assignment also wipes the profile.
     */
    @MainThread
    public fun assign(
        webView: WebView,
        multiProfileSupported: () -> Boolean = { featureSupported(WebViewFeature.MULTI_PROFILE) },
        assigner: (WebView, String) -> Unit = ::assignProfile,
        wipeSupported: () -> Boolean = { featureSupported(WebViewFeature.DELETE_BROWSING_DATA) },
        wiper: (String) -> Unit = ::wipeProfileData,
    ): Mode {
        // A throwing support check counts as unsupported, so any error there leads to FALLBACK.
        val supported = try {
            multiProfileSupported()
        } catch (t: Throwable) {
            false
        }
        if (!supported) {
            // Fallback hosts are still counted, so their later release keeps the count balanced.
            liveCount += 1
            return Mode.FALLBACK
        }

        try {
            assigner(webView, PROFILE_NAME)
        } catch (t: Throwable) {
            return Mode.FAILED
        }

        acquiredProfile = true
        liveCount += 1
        // Runs after counting and before the caller's first loadUrl, clearing whatever the profile
        // already held.
        if (!didFirstUseWipe) {
            didFirstUseWipe = true
            wipe(wipeSupported, wiper)
        }
        return Mode.ISOLATED
    }

    /** Release one surface reference; wipe only when the last Falcon host closes and one was acquired. */
    @MainThread
    public fun release(
        wipeSupported: () -> Boolean = { featureSupported(WebViewFeature.DELETE_BROWSING_DATA) },
        wiper: (String) -> Unit = ::wipeProfileData,
    ) {
        // Extra releases at zero are ignored instead of driving the count negative.
        if (liveCount == 0) return
        liveCount -= 1
        // Example: two ISOLATED assigns then two releases wipe only on the second release, when
        // the count reaches zero.
        if (liveCount == 0 && acquiredProfile) {
            wipe(wipeSupported, wiper)
        }
    }

    private fun wipe(wipeSupported: () -> Boolean, wiper: (String) -> Unit) {
        val supported = try {
            wipeSupported()
        } catch (t: Throwable) {
            false
        }
        // Without DELETE_BROWSING_DATA support nothing is deleted and no error is raised.
        if (!supported) return

        // Best-effort: a failing wiper must not break assignment or release.
        try {
            wiper(PROFILE_NAME)
        } catch (_: Throwable) {
            // Swallowed intentionally.
        }
    }

    /**
     * getOrCreateProfile runs first so the named profile exists when setProfile binds the WebView
     * to it.
     */
    private fun assignProfile(webView: WebView, name: String) {
        ProfileStore.getInstance().getOrCreateProfile(name)
        WebViewCompat.setProfile(webView, name)
    }

    private fun wipeProfileData(name: String) {
        // inFlightWipes is bumped before issuing and decremented by the completion
        // callback; if issuing throws, the count is restored before rethrowing.
        // A missing profile leaves the count untouched.
        val profile = ProfileStore.getInstance().getProfile(name) ?: return
        // Raising the count before issuing keeps it from dipping below zero if the callback fires
        // before deleteBrowsingData returns.
        inFlightWipes.incrementAndGet()
        try {
            WebStorageCompat.deleteBrowsingData(profile.webStorage) {
                inFlightWipes.decrementAndGet()
            }
        } catch (t: Throwable) {
            // Undo the increment so a failed issue leaves the count as it was, then rethrow; wipe
            // swallows the error.
            inFlightWipes.decrementAndGet()
            throw t
        }
    }

    /**
     * Any error from the feature query is read as unsupported.
     */
    private fun featureSupported(feature: String): Boolean = try {
        WebViewFeature.isFeatureSupported(feature)
    } catch (t: Throwable) {
        false
    }

    /** Reset static cross-test state; only called from the isolated unit test. */
    internal fun resetForTesting() {
        // The three flags return to their startup values, while inFlightWipes keeps its current
        // count.
        didFirstUseWipe = false
        liveCount = 0
        acquiredProfile = false
    }

    /**
     * Marks the first-use wipe as already done, so tests start in steady state.
     * Only called from the isolated unit test.
     */
    internal fun skipFirstUseWipeForTesting() {
        didFirstUseWipe = true
    }

    /**
     * Read-only views of the counters for tests.
     */
    internal val liveCountForTesting: Int get() = liveCount

    internal val inFlightWipesForTesting: Int get() = inFlightWipes.get()
}

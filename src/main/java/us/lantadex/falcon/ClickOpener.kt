/*
 * Opens a click URL outside the app. http and https go to a Custom Tab and other schemes go to an
 * ACTION_VIEW intent, while unparsable, schemeless or blocked-scheme URLs are dropped. Any launch
 * failure gets one plain ACTION_VIEW retry, and a failure there is ignored.
 */
package us.lantadex.falcon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object ClickOpener {

    private val BLOCKED_SCHEMES = setOf("intent", "javascript", "file", "content", "android-app")

    fun open(context: Context, url: String) {
        val uri = try { Uri.parse(url) } catch (e: Exception) { return }
        val scheme = uri.scheme?.lowercase() ?: return
        if (scheme in BLOCKED_SCHEMES) return   // blocked schemes are dropped silently
        try {
            if (scheme == "http" || scheme == "https") {
                val tab = CustomTabsIntent.Builder().build()
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // and startView applies the same rule.
                if (context !is Activity) tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                tab.launchUrl(context, uri)
            } else {
                startView(context, uri)   // any other scheme goes to ACTION_VIEW
            }
        } catch (e: Exception) {
            // fall back to a plain ACTION_VIEW; failures there are ignored
            try { startView(context, uri) } catch (e2: Exception) { /* ignore */ }
        }
    }

    private fun startView(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

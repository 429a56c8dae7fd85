/*
 * Hosts a FalconEmbeddedView inside Compose and starts the placement from the factory through
 * Falcon.execute with an Inline placement. The view reports its height in pixels into remembered
 * state, and the AndroidView modifier reads that state to size itself. When the host is removed,
 * onRelease tears the view down.
 */
package us.lantadex.falcon

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView

@Composable
public fun FalconEmbedded(
    attributes: Map<String, Any?>,
    modifier: Modifier = Modifier,
    style: FalconStyle? = null,
    config: FalconConfig? = null,
    onLoad: (() -> Unit)? = null,
    onUnload: (() -> Unit)? = null,
    onError: ((Exception) -> Unit)? = null,
    onShouldShowLoadingIndicator: (() -> Unit)? = null,
    onShouldHideLoadingIndicator: (() -> Unit)? = null,
    isSandbox: Boolean = false
) {
    // Starts at 0, so the view takes no vertical space until it reports a height. Each write
    // recomposes, and density converts pixels to dp: 300px at density 2 gives 150dp.
    val heightPx = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current

    AndroidView(
        modifier = modifier
            .fillMaxWidth()
            .height(with(density) { heightPx.intValue.toDp() }),
        factory = { context ->
            FalconEmbeddedView(context).apply {
                // Assigned before execute, so the view already has a listener when the placement
                // begins.
                onHeightChange = { heightPx.intValue = it }
                // The factory runs once per view, so this uses the arguments captured at creation.
                // The update block is empty, so later argument changes are never forwarded.
                Falcon.execute(
                    attributes = attributes,
                    placement = FalconPlacement.Inline(this),
                    style = style,
                    onLoad = onLoad,
                    onUnload = onUnload,
                    onError = onError,
                    onShouldShowLoadingIndicator = onShouldShowLoadingIndicator,
                    onShouldHideLoadingIndicator = onShouldHideLoadingIndicator,
                    isSandbox = isSandbox,
                    config = config
                )
            }
        },
        onRelease = { it.teardownForHostRemoval() },
        update = { }
    )
}

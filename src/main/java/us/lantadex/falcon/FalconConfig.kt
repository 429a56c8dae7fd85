package us.lantadex.falcon

/**
 * SDK-level configuration applied at [Falcon.initSdk].
 *
 * @param baseUrl Override the default `https://pr.placements.example`.
 * @param placementMapping Optional `layout_id/view`, `view` or `layout_id` → placement lookup table used by [AttributeMapper].
 */
class FalconConfig @JvmOverloads constructor(
    val baseUrl: String = "https://pr.placements.example",
    val placementMapping: Map<String, String> = emptyMap(),
)

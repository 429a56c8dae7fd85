package us.lantadex.falcon

/**
 * SDK-level configuration applied at [Falcon.initSdk].
 *
 * @param baseUrl Override the default `https://pr.placements.example`.
 * @param placementMapping Optional `placement → layout_id` lookup table used by [AttributeMapper].
 */
class FalconConfig @JvmOverloads constructor(
    val baseUrl: String = "https://pr.placements.example",
    val placementMapping: Map<String, String> = emptyMap(),
)

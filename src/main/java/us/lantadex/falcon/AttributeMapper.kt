/*
 * Turns a raw attribute map into a MappedAttributes holding a placement name, the layout id and a
 * flat map of "at."-prefixed string parameters. map resolves the placement through
 * config.placementMapping. It then feeds user_details entries, followed by the other scalar
 * top-level entries, through addAt, which normalises keys, drops nulls, keeps the first value per
 * key and formats values with stringify.
 */
package us.lantadex.falcon

internal object AttributeMapper {

    fun map(attributes: Map<String, Any?>, config: FalconConfig): MappedAttributes? {
        // A missing or non-map placement_details, or a null or empty view, makes map return null.
        val placementDetails = attributes["placement_details"] as? Map<*, *> ?: return null
        val view = placementDetails["view"] as? String
        if (view.isNullOrEmpty()) return null
        val layoutId = layoutIdOf(placementDetails) ?: ""

        // Most specific key first: layout "L1" and view "home" try "L1/home", then "home", then
        // "L1". With no layout id the first try is "/home".
        val candidates = buildList {
            add("$layoutId/$view")
            add(view)
            if (layoutId.isNotEmpty()) add(layoutId)
        }
        val placement = candidates.firstNotNullOfOrNull { config.placementMapping[it] } ?: view
        // if there is no mapping then fall back to the view name

        val atParams = linkedMapOf<String, String>()
        (attributes["user_details"] as? Map<*, *>)
            ?.entries
            ?.sortedBy { it.key.toString() }
            ?.forEach { addAt(atParams, it.key.toString(), it.value) }

        // Runs after user_details, so a user value wins when both normalise to the same key.
        // Sorting fixes which of two colliding keys wins.
        attributes.entries
            .filter { it.key != "user_details" && it.key != "placement_details" }
            .sortedBy { it.key }
            .forEach { (k, v) ->
                if (v !is Map<*, *> && v !is Collection<*> && !(v?.javaClass?.isArray ?: false)) {
                    addAt(atParams, k, v)
                }
            }
        return MappedAttributes(placement, layoutId, atParams)
    }

    // Strings pass through unchanged; a layout_id of 42.0 becomes "42", while 4.5 stays "4.5".
    fun layoutIdOf(placementDetails: Map<*, *>): String? =
        placementDetails["layout_id"].let { it as? String ?: (it as? Number)?.let(::stringify) }

    /**
     * Whole finite floats print without a fraction, so 3.0 gives "3" while 3.5 stays "3.5".
     */
    private fun stringify(value: Any?): String = when (value) {
        is String -> value
        is Boolean -> if (value) "true" else "false"
        is Double -> if (value.isFinite() && value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
        is Float -> if (value.isFinite() && value == value.toLong().toFloat()) value.toLong().toString() else value.toString()
        is Number -> value.toString()
        else -> value.toString()
    }

    private fun addAt(atParams: LinkedHashMap<String, String>, key: String, value: Any?) {
        if (value == null) return
        val atKey = "at." + key.lowercase().replace("_", "") // lowercase, underscores removed
        if (atParams.containsKey(atKey)) return            // first write wins
        atParams[atKey] = stringify(value)
    }
}

/*
 * Parses a JSON string from the page into a typed bridge event. The string must be at most 65,536
 * characters and form an object whose type is "event" and whose name is one of the known lowercase
 * names, otherwise parse returns null. A missing data object becomes empty, and each accessor
 * returns null when its field is absent or of the wrong type.
 */
package us.lantadex.falcon

import org.json.JSONObject

class BridgeMessage private constructor(val name: Name, private val data: JSONObject) {

    enum class Name { CLICK, CLOSE, RESIZE, LOADED, ERROR, VIEWABLE, UNLOAD }

    /**
     * Any JSON number is accepted and widened to Double.
     */
    val height: Double? get() = (data.opt("height") as? Number)?.toDouble()

    val clickUrl: String? get() = data.opt("clickUrl") as? String

    val errorMessage: String? get() = data.opt("message") as? String

    companion object {
        private val NAMES = mapOf(
            "click" to Name.CLICK,
            "close" to Name.CLOSE,
            "resize" to Name.RESIZE,
            "loaded" to Name.LOADED,
            "error" to Name.ERROR,
            "viewable" to Name.VIEWABLE,
            "unload" to Name.UNLOAD
        )
        private const val MAX_LENGTH = 65_536

        fun parse(json: String): BridgeMessage? {
            if (json.length > MAX_LENGTH) return null
            val obj = try { JSONObject(json) } catch (e: Exception) { return null }
            if (obj.optString("type") != "event") return null
            val name = NAMES[obj.optString("name")] ?: return null
            val data = obj.optJSONObject("data") ?: JSONObject()
            return BridgeMessage(name, data)
        }
    }
}

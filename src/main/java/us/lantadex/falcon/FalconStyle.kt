/*
 * Turns optional widget look overrides into `style.*` query pairs. queryParams walks the fields in
 * a fixed order and skips nulls. It sends colors through toFalconHex and passes padding and font
 * through as text.
 */
package us.lantadex.falcon

import androidx.annotation.ColorInt
import java.util.Locale

/**
 * Visual overrides for widget placements.
 *
 * Every field is nullable and is only emitted as a query parameter when set, so
 * the embedded widget keeps its defaults unless explicitly overridden. The SDK
 * appends the set fields to the widget URL as `style.*` parameters.
 *
 * Color fields are `@ColorInt` ARGB ints; they are serialized to `#RRGGBB` hex
 * when fully opaque and to `#RRGGBBAA` otherwise.
 */
public class FalconStyle @JvmOverloads constructor(
    @ColorInt public val widgetBackgroundColor: Int? = null,
    @ColorInt public val slotBackgroundColor: Int? = null,
    public val slotPadding: Int? = null,
    @ColorInt public val acceptButtonBackgroundColor: Int? = null,
    @ColorInt public val acceptButtonTextColor: Int? = null,
    @ColorInt public val promoCodeBackgroundColor: Int? = null,
    public val fontFamily: String? = null,
) {
    /** The set fields as `style.*` query pairs, in declaration order. */
    internal fun queryParams(): List<Pair<String, String>> = buildList {
        // The order of these calls fixes the order of the pairs, so a style with only slotPadding
        // and fontFamily set yields exactly two pairs, padding first.
        addColor("widgetBackgroundColor", widgetBackgroundColor)
        addColor("slotBackgroundColor", slotBackgroundColor)
        // Padding is sent as its decimal text with no unit added, so 12 becomes "12".
        slotPadding?.let { add("style.slotPadding" to it.toString()) }
        addColor("acceptButtonBackgroundColor", acceptButtonBackgroundColor)
        addColor("acceptButtonTextColor", acceptButtonTextColor)
        addColor("promoCodeBackgroundColor", promoCodeBackgroundColor)
        fontFamily?.let { add("style.fontFamily" to it) }
    }

    /**
     * Extension on the list being built, so a set color adds one pair and a null adds nothing.
     */
    private fun MutableList<Pair<String, String>>.addColor(name: String, @ColorInt color: Int?) {
        if (color == null) return
        add("style.$name" to color.toFalconHex())
    }
}

// Pure helper: an ARGB int → the `style.*` hex the widget expects. `#RRGGBB`
// when fully opaque, else `#RRGGBBAA`.
internal fun Int.toFalconHex(): String {
    // Each channel is shifted down and masked with 0xFF, which keeps it in 0..255; ushr keeps sign
    // bits out of the top byte.
    val a = (this ushr 24) and 0xFF
    val r = (this shr 16) and 0xFF
    val g = (this shr 8) and 0xFF
    val b = this and 0xFF
    // Alpha moves from first in the int to last in the text: 0x80FF0000 becomes "#FF000080", while
    // the opaque 0xFF00FF00 becomes "#00FF00" with alpha dropped.
    return if (a < 0xFF) {
        // Locale.ROOT keeps the hex digits ASCII whatever the device locale is.
        String.format(Locale.ROOT, "#%02X%02X%02X%02X", r, g, b, a)
    } else {
        String.format(Locale.ROOT, "#%02X%02X%02X", r, g, b)
    }
}

/*
 * Holds a placement, a layout id and string attributes together.
 */
package us.lantadex.falcon

internal class MappedAttributes(
    val placement: String,
    val layoutId: String,
    val atParams: Map<String, String>,
)

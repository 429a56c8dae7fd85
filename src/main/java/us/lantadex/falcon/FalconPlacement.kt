/*
 * Where a placement renders. Inline draws into the given FalconEmbeddedView.
 */
package us.lantadex.falcon

public sealed class FalconPlacement {
    public class Inline(public val view: FalconEmbeddedView) : FalconPlacement()
}

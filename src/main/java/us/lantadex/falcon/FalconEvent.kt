/*
 * Placement lifecycle events. Only a failure carries data, which is its exception.
 */
package us.lantadex.falcon

public sealed class FalconEvent {
    public object PlacementInteractive : FalconEvent()
    public object PlacementCompleted : FalconEvent()
    public class PlacementFailure(public val error: Exception) : FalconEvent()
}

/*
 * Fixed errors Falcon reports. Each is a singleton, and fillInStackTrace skips capturing any
 * stack.
 */
package us.lantadex.falcon

public sealed class FalconError(message: String) : Exception(message) {
    override fun fillInStackTrace(): Throwable = this

    public object InitNotCalled : FalconError("Falcon.initSdk was not called before execute")

    public object PlacementLoadError : FalconError("The placement failed to load")
}

/*
 * Points an endpoint's results at the given callback, or at the endpoint's own default when none
 * is given, and then registers the endpoint with the shared registry.
 */
@file:JvmName("AdEndPointUtils")

package p.haeg.ads

@Throws(Exception::class)
fun <T> subscribeEndPoint(endPoint: EndPoint<T>, callback: EndPointCallback<T>? = null) {
    val resolvedCallback = callback ?: endPoint.defaultCallback()
    endPoint.setCallback { status, error, data ->
        forwardResult(resolvedCallback, status, error, data)
    }
    EndPointRegistry.instance().register(endPoint)
}

fun <T> forwardResult(callback: EndPointCallback<T>?, result: EndPointResult, error: String?, data: T?) {
    callback?.onResult(result, error, data)
}

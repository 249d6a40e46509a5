/*
 * Sends an exclude-impressions POST with default headers to a URL built from the block-list
 * config, and passes the raw response or an error text to the callback.
 */
package p.haeg.ads

class ExcludeImpsRequest(
    params: AdParams,
    resultClass: Class<Any?>?,
    callback: ResultCallback<Any?>?,
) : ApiRequest<Any?>(params, resultClass, callback) {

    override fun getResultClass(): Class<Any?>? {
        return null
    }

    override fun buildRequest(): HttpRequest<Any?> {
        // Joins apiUrl and excludeImpsEndpoint, or their defaults, and puts "https:" in front, so
        // apiUrl has to begin with //.
        val excludeImpsUrl =
            "https:" + AhConfig.blockListHolder.getString("apiUrl", "//gw.api-service.example/api/") + AhConfig.blockListHolder.getString("excludeImpsEndpoint", "v1/sdkexclude")
        return HttpRequest<Any?>(
            HttpMethod.POST, excludeImpsUrl, RequestHeaders.getDefault(),
            object : ResponseListener<Any?> {
                override fun onSuccess(rawResponse: String, url: String, data: Any?) {

                    getCallback()?.onResult(ResultStatus.SUCCESS, rawResponse, data)

                }

                override fun onFailure(url: String, code: Int, message: String?) {
                    getCallback()?.onResult(ResultStatus.FAILURE, "\nError Code: $code, message: $message", null)
                }
            },

            )
    }

    override fun isRetryable(): Boolean {
        return false
    }
}

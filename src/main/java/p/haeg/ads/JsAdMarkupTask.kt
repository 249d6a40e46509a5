/*
 * Reads one string from an ad object through ReflectionAdDataReader, using the paths in the
 * config's jsonDetails. The string is kept both as this data task's result and wrapped in a
 * ResultHolder. fetch stops once a non-blank value is cached, and reset clears both fields so the
 * next fetch reads again.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class JsAdMarkupTask(
    private val config: BaseRewardedConfig?,
    private val mediationSdk: AdSdk,
    private val adFormat: AdFormat,
    private val refId: ObjectRefId
) : AdDataBase<Any>() {

    private var jsonResult: String? = null
    private var innerHolder: ResultHolder? = null

    override fun onStart() {
        //no-op
    }

    override fun fetch(adView: WeakReference<Any?>) {
        // Skips when a non-blank value is already cached or no config was given; an earlier null
        // or blank result is read again.
        if (!jsonResult.isNullOrBlank() || config == null) return
        val adObj = adView.get() ?: return
        config.jsonDetails()?.let { jsonDetails ->
            jsonResult = ReflectionAdDataReader.readObject(
                refId = refId,
                adObject = adObj,
                fullSdkName = jsonDetails.me,
                fieldPath = jsonDetails.keys,
                md = jsonDetails.getActualMd(mediationSdk, adFormat)
            )?.optString(jsonDetails.value)
        }
        // Runs even when jsonDetails is null or the read finds nothing, passing null on to
        // setResult.
        setResult(jsonResult)
    }

    override fun reset() {
        jsonResult = null
        innerHolder = null
    }

    override fun setResult(result: String?) {
        // Only the first result after a reset is forwarded and wrapped; later calls change nothing
        // while innerHolder is non-null.
        if (innerHolder != null) return
        super.setResult(result)
        innerHolder = ResultHolderFactory.create(result)
    }

    override fun getHolder(): ResultHolder? = innerHolder

    override fun getCreativeIdOrEmpty(): String = ""

    override fun getResult(): String? = jsonResult

    override fun getData(): Void? = null

}

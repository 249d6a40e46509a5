/*
 * Wraps an optional analysis listener so that each analyzed ad is first forwarded to it, and
 * native ads then have their view registered with the ad quality manager.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisResult

class AnalyzeListenerWrapper(private val listener: AHAnalyzeListener?) : AHAnalyzeListener {

    override fun onAdAnalyzed(result: AdAnalysisResult, info: AdIncidentInfo) {
        listener?.onAdAnalyzed(result, info)
        // This runs even when the wrapped listener is null.
        trackNativeView(info.adFormat, info.view)
    }

    fun trackNativeView(format: AdFormat, container: Any?) {
        if (format == AdFormat.NATIVE) {
            SdkConstants.adQualityManager.registerAd(container, AdFormat.NATIVE)
        }
    }
}

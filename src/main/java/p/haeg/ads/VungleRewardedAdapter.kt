/*
 * Adapts Vungle rewarded ads. The companion holds one listener config, read from the ad manager
 * and shared by all instances, and builds a feature manager that watches the Vungle activity.
 * onAdDataReady builds VungleAdData when both the view and the VAST info exist, and getJsonData
 * reads JSON from that data's response while ignoring its argument. When the activity shows and
 * listener details exist, a dynamic poller starts with those delays and that timeout; it creates a
 * web view for the activity and passes the result to the web view listener.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class VungleRewardedAdapter(
    adNetworkParams: AdNetworkParams
) : AdapterBase(adNetworkParams, Factory.createConfig(adNetworkParams), false) {

    init {
        setupAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    /**
     * The ad view is used as it is, and the key is ignored.
     */
    override fun resolveAdObject(adView: Any?, key: String?): Any? = adView
    override fun getJsonData(data: Any): JSONObject? {
        return adData?.response?.data as? JSONObject
    }

    override fun release() {
        super.release()
        // Runs after the base release, so the shared listener again reflects the manager's current
        // Vungle rewarded config.
        Factory.loadListener()
    }

    override fun onAdReady(adPlayer: Any?) {
        handleAdReady(adPlayer)
    }

    override fun onAdDataReady(adView: Any?, vastInfo: VastInfo?) {
        adView ?: return
        vastInfo ?: return
        // The response is cast without a check, so a response of another type throws
        // ClassCastException.
        adData = VungleAdData(
            adType = adView,
            vastInfo = vastInfo,
            callback = dataSource.response as AdMetaDataExtractor<Any>,
            context = adContext,
            adFormat = AdFormat.REWARDED,
            features = featureManager?.config?.classNames
        )
    }

    override fun onActivityShown(activity: Activity) {
        super.onActivityShown(activity)
        // With no listener or no details, no polling starts; the retry strategy comes from the ad
        // settings, not from the listener.
        listener?.getDetails()?.let { config ->
            DynamicPoller.factory.start(
                PollingConfig(
                    initialDelayMS = config.initialDelayMS,
                    timeoutMS = config.timeoutMS,
                    delayMultiplier = config.delayMultiplier,
                    globalRetryStrategy = adSettings.retryStrategy,
                    dmpPrefKey = "VungleRewardedJsonAdNetwork_dmp_pref_key",
                    adNetworkId = "VungleRewardedJsonAdNetwork"
                ),
                { VungleWebViewFactory.create(activity) }
            ) { webView ->
                webViewListener.onWebViewReady(webView)
            }
        }
    }

    /**
     * No fallback data is offered for any ad type.
     */
    override fun getFallbackData(adType: Any?) = null

    companion object Factory {
        /**
         * Companion state, shared by every instance; it is loaded when the companion initializes
         * and again after each release, and it is null when the config is not a VungleListener.
         */
        private var listener: VungleListener? = null
        fun setListenerFor(vungleListener: VungleListener?) { listener = vungleListener }
        fun loadListener() {
            setListenerFor(AdManager.getInstance().getConfig(AdSdk.VUNGLE, AdFormat.REWARDED) as? VungleListener)
        }

        init { loadListener() }
        fun createConfig(adNetworkParams: AdNetworkParams): FeatureManager {
            val config = AdConfig(
                vendorSdk = AdSdk.VUNGLE,
                adFormat = AdFormat.REWARDED,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                mediatorId = adNetworkParams.mediatorExtraData.mediatorId,
                context = adNetworkParams.context,
                featureLoadOptions = adNetworkParams.adLoadOptions,
                playerParams = AdDataSourceBanner(),
                classNames = listOf(
                    "com.vungle.ads.internal.ui.VungleActivity"
                )
            )
            return FeatureManager(config)
        }
    }
}

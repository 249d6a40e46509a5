/*
 * myTarget rewarded adapter that keeps one shared MyTargetRewardedAd, read from the AdManager
 * network config, in its companion. Building the FeatureManager during construction touches the
 * companion first. That loads the shared ad before a player handler is chosen by SDK version, and
 * reload fetches it again. Each loadAd puts a fresh MyTargetMetaDataExtractor around the shared ad
 * onto the network params. It then wraps that extractor with the load params in a
 * MyTargetAdapterData tracker, which attachActivity and extractJsonData read.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class MyTargetRewardedAdapter(adNetworkParams: AdNetworkParams) :
    AdapterBase(adNetworkParams, buildAdData(adNetworkParams), false) {

    init {
        // Runs after buildAdData has produced the FeatureManager passed to the superclass.
        registerAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun reload() {
        super.reload()
        // Re-reads the shared ad after the base reload, so later loads wrap the current network
        // config.
        loadSharedAd()
    }

    override fun loadAd(loadParams: Any?, adData: AdData2?) {
        if (loadParams == null) return
        if (adData == null) return
        // The extractor is replaced on every load and wraps sharedAd as it is at that moment. That
        // value is null if the config is not a MyTargetRewardedAd.
        getAdNetworkParams().metaDataExtractor =
            MyTargetMetaDataExtractor(
                adFormat = AdFormat.REWARDED,
                sharedAd = sharedAd
            )
        val adActivityClasses = getFeatureManager()?.getAdContext()?.getAdActivityClasses()
        // Reads back the extractor assigned just above, so this cast matches it.
        val adComponent = getAdNetworkParams().metaDataExtractor as MyTargetMetaDataExtractor
        adTracker = MyTargetAdapterData(
            loadParams,
            adActivityClasses,
            AdFormat.REWARDED,
            adData,
            (adComponent),
            (getEventBus()),
        )
    }

    override fun showAd(showParams: Any?) {
        handleAdShow(showParams)
    }

    override fun attachActivity(activity: Activity?) {
        super.attachActivity(activity)
        // With a null activity, no event is posted.
        activity?.let {
            val extractor = adTracker.getMetaDataExtractor() as? MyTargetMetaDataExtractor
            // Player data is only reported for video ads
            if (extractor?.getAdType() == AdType.VIDEO) {
                getEventBus().notifyEvent(AdEvent2.ON_AD_PLAYER_DATA_READY, it)
            }
        }
    }

    override fun extractJsonData(data: Any): JSONObject? {
        // The data argument is ignored. The JSON comes from the tracker's extractor, and any value
        // that is not a JSONObject gives null.
        return adTracker?.getMetaDataExtractor()?.data as? JSONObject
    }

    override fun transformData(data: Any?, extractedData: String?): Any? {
        // Data passes through unchanged, while transformResult always returns null.
        return data
    }

    override fun transformResult(data: Any?): Any? {
        return null
    }

    companion object {
        /**
         * Shared by every instance. It is null when the network config is absent or of another
         * type.
         */
        var sharedAd: MyTargetRewardedAd? = null

        init {
            // Runs on first use of the companion, which happens when a constructor calls
            // buildAdData. This is before buildMediaPlayer reads sharedAd.
            loadSharedAd()
        }

        fun loadSharedAd() {
            sharedAd = AdManager.getInstance().getAdNetworkConfig(
                AdSdk.MYTARGET,
                AdFormat.REWARDED
            ) as? MyTargetRewardedAd
        }

        fun buildAdData(adNetworkParams: AdNetworkParams): FeatureManager {
            // The player handler is narrowed with as?, so a result that is not a PlayerHandler
            // leaves playerData null.
            val config = AdConfig2(
                adNetwork = (adNetworkParams.eventBus),
                adNetworkVersion = adNetworkParams.adapterVersion,
                customAdNetwork = AdSdk.MYTARGET,
                adActivityClasses = listOf("com.my.target.common.MyTargetActivity"),
                adFormat = AdFormat.REWARDED,
                adObjectReferenceStrength = adNetworkParams.mediatorExtraData.mediatorSdk,
                adObjectClearStrategy = adNetworkParams.mediatorExtraData.adUnitId,
                playerData = (buildMediaPlayer(adNetworkParams) as? PlayerHandler)
            )
            return FeatureManager(config)
        }

        // SDK versions below 5.21.0 use the media player, newer ones the exo player
        private fun buildMediaPlayer(adNetworkParams: AdNetworkParams): Any {
            // With no registered myTarget version, the media player path is taken, the same as for
            // older SDKs. A registered 5.20.3 compares below 5.21.0 and gets
            // MYTARGET_REWARDED_JSON_MEDIA_PLAYER. A registered 5.21.0 compares equal and gets the
            // exo player key. Only the media player variant receives sharedAd.
            val version =
                AdapterVersionRegistry.versions.registeredAdapters()[AdSdk.MYTARGET]
            return if (version != null) {
                if (AppStoreIdResolver.compareVersions(
                        version.getSdkVersion(),
                        "5.21.0"
                    ) < 0
                ) {
                    MyTargetMediaPlayerAd(sharedAd,
                        buildPlayerConfig(
                            adNetworkParams,
                            AdObjectKey.MYTARGET_REWARDED_JSON_MEDIA_PLAYER
                        )
                    )
                } else
                    MyTargetExoPlayerAd(
                        buildPlayerConfig(
                            adNetworkParams,
                            AdObjectKey.MYTARGET_REWARDED_JSON_EXO_PLAYER
                        )
                    )
            } else {
                MyTargetMediaPlayerAd(
                    sharedAd,
                    buildPlayerConfig(
                        adNetworkParams,
                        AdObjectKey.MYTARGET_REWARDED_JSON_MEDIA_PLAYER
                    )
                )
            }
        }

        /**
         * Both player variants share the class's simple name as spKey and differ only in
         * blockMediaTrace.
         */
        private fun buildPlayerConfig(
            adNetworkParams: AdNetworkParams,
            blockMediaTrace: AdObjectKey
        ) = PlayerParams(
            customAdNetwork = AdSdk.MYTARGET,
            adFormat = AdFormat.REWARDED,
            adDataType = AdDataType.JSON,
            adapterVersion = adNetworkParams.adapterVersion,
            blockMediaTrace = blockMediaTrace,
            mediaSampleInterval = AdSettingsHolder.Defaults.mediaSampleInterval(),
            adProgressVideoPercent = AdSettingsHolder.Defaults.adProgressVideoPercent(),
            spKey = MyTargetRewardedAdapter::class.java.simpleName,
            playerConfigOwner = PlayerConfigOwner.AD
        )
    }
}

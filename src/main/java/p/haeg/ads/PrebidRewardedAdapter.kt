/*
 * Mediates a Prebid rewarded ad unit through an internal RewardedAdUnitListener that sits between
 * the unit and the publisher's listener. On each event it first updates the ad callback or event
 * tracker, then forwards the event to the publisher. On load, an ad rendered by Prebid is reported
 * and wired to the adapter delegate's callback. Otherwise the GAM RewardedAd inside the unit is
 * handed to a GamRewardedMediator, whose callbacks report to the publisher under the same Prebid
 * unit. The Prebid settings are read at construction and on each config change.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.gam.rewarded.AHGamRewardedAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.RewardedAdUnit
import org.prebid.mobile.api.rendering.listeners.RewardedAdUnitListener
import org.prebid.mobile.rendering.bidding.interfaces.RewardedEventHandler
import org.prebid.mobile.rendering.interstitial.rewarded.Reward

class PrebidRewardedAdapter(private val mediationParams: MediationParams) :
    AdMediatorBase<RewardedAdUnit>(mediationParams) {

    private var prebidSettings: PrebidRewardedConfig? = null
    private var adListener: RewardedAdUnitListener? = null
    /**
     * This is set by createInternalListener during init; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var internalAdListener: RewardedAdUnitListener

    init {
        loadPrebidSettings()
        // A publisher listener of any other type becomes null, and every forward to it is then
        // skipped.
        adListener = mediationParams.publisherListener as? RewardedAdUnitListener
        createInternalListener()
        initialize()
    }

    override fun buildAdResponse(view: RewardedAdUnit, impressionId: String?, errorHeader: Any?): AdData2 {
        // The result is also stored in responseId and stays null when no event handler is found in
        // the view.
        responseId = AdReflection.findInstance(
            RewardedEventHandler::class.java,
            view,
            prebidSettings?.eventHandlerDetails()?.getMd()
        )?.let { PrebidAdInspector.getResponseId(it) }
        return AdData2(
            AdSdk.PREBID,
            view,
            AdFormat.REWARDED,
            responseId
        )
    }

    @Suppress("INACCESSIBLE_TYPE")
    fun createInternalListener() {
        internalAdListener = object : RewardedAdUnitListener {
            private fun handleAdLoaded(unit: RewardedAdUnit) {
                try {
                    val engineEntity = buildAdResponse(unit, null, null)
                    engineEntity.setSdk(AdSdk.PREBID)
                    reportAdLoaded(unit, engineEntity, "PrebidRewardedAdapter")
                    // When canLoad returns true, the delegate's callback is not taken and the
                    // loaded ad is not passed on.
                    if (canLoad(adapterDelegate, AdFormat.REWARDED)) return
                    adapterDelegate?.let {
                        adCallback = it.getAdCallback()
                        adCallback?.onAdLoaded(it.getLoadedAd())
                    }
                } catch (e: Exception) {
                    SdkLogger.log(e)
                }
            }

            override fun onAdLoaded(unit: RewardedAdUnit?) {
                // Completion is signalled before the null check, so it happens even for a null
                // unit.
                onLoadComplete()
                unit ?: return
                if (PrebidAdInspector.isPrebidRendered(unit)) {
                    handleAdLoaded(unit)
                    adListener?.onAdLoaded(unit)
                } else {
                    // Not rendered by Prebid: hand the underlying GAM rewarded ad to the GAM mediator
                    val adObj = AdReflection.findInstance(
                        RewardedAd::class.java,
                        unit,
                        prebidSettings?.gamAdDetails()?.getMd()
                    )

                    // adObj may be null here; it is passed on unchanged, and the load callback
                    // then installs no full-screen callback.
                    GamRewardedMediator(
                        mediationParams.copy(
                            impressionRecorder = AHGamRewardedAd(),
                            adLoadCallback = createLoadCallback(unit, adObj)
                        )
                    ).process(adObj)
                }
            }

            override fun onAdFailed(unit: RewardedAdUnit?, exception: AdException?) {
                adListener?.onAdFailed(unit, exception)
            }

            override fun onAdDisplayed(unit: RewardedAdUnit?) {
                eventTracker.markDisplayed()
                adCallback?.onAdDisplayed(unit)
                adListener?.onAdDisplayed(unit)
            }

            override fun onAdClosed(unit: RewardedAdUnit?) {
                // The ad callback is closed and then stopped before the publisher hears of the
                // close.
                adCallback?.apply {
                    onAdClosed()
                    onStop()
                }
                adListener?.onAdClosed(unit)
            }

            override fun onAdClicked(unit: RewardedAdUnit?) {
                adCallback?.onAdClicked()
                adListener?.onAdClicked(unit)
            }

            override fun onUserEarnedReward(unit: RewardedAdUnit?, reward: Reward?) {
                // The reward goes only to the publisher; the ad callback is not told.
                adListener?.onUserEarnedReward(unit, reward)
            }

            private fun createLoadCallback(unit: RewardedAdUnit, adObj: RewardedAd?): RewardedAdLoadCallback {
                // The full-screen callback is set only when a GAM ad was found, and its events
                // reach the publisher as events of the Prebid unit.
                adObj?.let {
                    it.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdClicked() {
                            adListener?.onAdClicked(unit)
                        }

                        override fun onAdDismissedFullScreenContent() {
                            adListener?.onAdClosed(unit)
                        }

                        override fun onAdFailedToShowFullScreenContent(gamError: AdError) {
                            // A GAM show failure becomes a Prebid AdException that carries the GAM
                            // error message.
                            adListener?.onAdFailed(
                                unit,
                                AdException(
                                    "SDK internal error",
                                    gamError.message
                                )
                            )
                        }
                        // Impressions are not forwarded.
                        override fun onAdImpression() {
                        }

                        override fun onAdShowedFullScreenContent() {
                            adListener?.onAdDisplayed(unit)
                        }
                    }
                }
                return object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(gamAd: RewardedAd) {
                        // The GAM ad itself is not passed on; the publisher only sees the Prebid
                        // unit as loaded.
                        adListener?.onAdLoaded(unit)
                    }

                    override fun onAdFailedToLoad(gamError: LoadAdError) {
                        adListener?.onAdFailed(
                            unit,
                            AdException(
                                "SDK internal error",
                                gamError.message
                            )
                        )
                    }
                }
            }
        }
    }

    override fun getInternalListener(): RewardedAdUnitListener? {
        return internalAdListener
    }

    fun loadPrebidSettings() {
        prebidSettings = AdManager.getInstance()
            .getConfig(AdSdk.PREBID, AdFormat.REWARDED) as? PrebidRewardedConfig?
    }

    override fun onConfigChanged() {
        super.onConfigChanged()
        // The settings are reloaded after the base handling, so later lookups use the new getMd
        // values.
        loadPrebidSettings()
    }

    /**
     * The lifecycle hooks do nothing for this adapter.
     */
    override fun onResumed() {
    }

    override fun onPaused() {
    }

    override fun onDestroy() {
    }
}

/*
 * Rewarded VAST adapter for Prebid ads. The companion builds the FeatureManager config and holds
 * state that all instances share: the rewarded config and a weak reference to the last captured
 * dialog source. When an ad is displayed, a(ad) runs a ReflectionUtils lookup for the
 * InterstitialVideo, fires the player-data and dialog events, and stores that reference. The
 * config later calls extractEndCardDialog to turn the reference into an AdInterstitialDialog.
 * Cleanup through a() clears the shared reference, and e() reloads the shared config.
 */
package p.haeg.ads

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import org.prebid.mobile.rendering.interstitial.AdInterstitialDialog
import org.prebid.mobile.rendering.views.interstitial.InterstitialVideo

class PrebidRewardedVastAdapter(
    adNetworkParams: AdNetworkParams,
) : BaseRewardedAdapter(adNetworkParams, FeatureManager(buildConfig(adNetworkParams)), false) {

    /**
     * rewardedConfig and dialogRef live in the companion, so every instance of this adapter shares
     * them; the last config loaded and the last dialog captured win.
     */
    companion object {
        var rewardedConfig: PrebidAdNetworkRewardedConfig? = null
        private var dialogRef: WeakReference<Any>? = null

        /**
         * Kept in the companion because it runs as a superclass constructor argument. extraPlayer
         * takes a function reference, so the end-card lookup runs only when the config invokes it,
         * not while the config is built.
         */
        private fun buildConfig(adNetworkParams: AdNetworkParams) =
            AdConfig2(
                eventBus = adNetworkParams.f(),
                loadOptions = adNetworkParams.a(),
                sdk = AdSdk.PREBID,
                hostClasses = e7.q_2.m(
                    "org.prebid.mobile.rendering.interstitial.AdInterstitialDialog",
                    "org.prebid.mobile.rendering.views.interstitial.InterstitialVideo"
                ),
                format = AdFormat.REWARDED,
                adSdk = adNetworkParams.i().j(),
                mediatorSdk = adNetworkParams.i().d(),
                config = BannerPlayerConfig(
                    PlayerParams(
                        sdk = AdSdk.PREBID,
                        adFormat = AdFormat.REWARDED,
                        adDataType = AdDataType.VAST,
                        loadOptions = adNetworkParams.a(),
                        refName = ObjectRefId.PREBID_REWARDED_VAST_EXOPLAYER
                    )
                ),
                extraPlayer =  ::extractEndCardDialog
            )

        /**
         * The end-card lookup reads dialogRef once, then clears and drops it, so each captured
         * dialog is handed out at most once. It returns null when the Prebid dialog class is not on
         * the classpath.
         */
        private fun extractEndCardDialog(): Dialog? {
            if (!ClassUtils.d("org.prebid.mobile.rendering.interstitial.AdInterstitialDialog")) {
                return null
            }
            // dialogRef?.get() is null when no dialog was captured or its referent was collected.
            // rewardedConfig?.f() is null while no config is loaded.
            val dialog = ReflectionUtils.a(
                ObjectRefId.PREBID_REWARDED_VAST_DIALOG_END_CARD,
                AdInterstitialDialog::class.java,
                dialogRef?.get(),
                rewardedConfig?.f()?.vastMD
            )
            dialogRef?.clear()
            dialogRef = null
            return dialog
        }
    }

    /**
     * The config is loaded before a(...) runs, so rewardedConfig is already set when the first ad
     * is handled.
     */
    init {
        loadRewardedConfig()
        a(adNetworkParams.b(), adNetworkParams.i(), null)
    }



    /**
     * The ad argument is wrapped as is, with no type check before PrebidInAppBidding receives it.
     */
    override fun a(ad: Any?, mediaView: AdData2?) {
                // mediaView may be null here; it is passed through to AdViewAdapter unchecked.
                val prebidAdObject = PrebidInAppBidding(ad)
                // Each call replaces i with a new AdViewAdapter.
                i = AdViewAdapter(
                    adObject = prebidAdObject,
                    filterNames = m()?.f()?.d(),
                    winningBidExtractor = PrebidWinningBidExtractor(j()),
                    mediaViewProvider = mediaView,
                    adDataKind = AdDataKind.REWARDED_AD_VAST,
                    eventBus = l()
                )

    }

    /**
     * The body is empty and super is not called, so the base behaviour for this step never runs
     * for Prebid.
     */
    override fun c(activity: Activity?) {
    }

  /**
   * Always DO_NOT_WAIT, whatever the ad.
   */
  override fun h(): VerificationStatus {
      return VerificationStatus.DO_NOT_WAIT
  }

    override fun onAdLoaded(adObject: Any?) {
        super.onAdLoaded(adObject)
        // The WebView lookup runs after the base handling, and only when rewardedConfig is set and
        // rewardedConfig.j() is non-null.
        rewardedConfig?.j()?.let {
            ReflectionUtils.a(
                ObjectRefId.PREBID_REWARDED_VAST_WEBVIEW,
                WebView::class.java,
                adObject, it.vastMD,
                g::a)
        }
    }

    override fun a(ad: Any?) {
        // Order matters: d(...) runs first, then ON_AD_DISPLAYED, then the dialog lookup, which is
        // attempted only when InterstitialVideo is on the classpath and the config detail exists.
        d(j().i().i())
        l().a(AdEvent2.ON_AD_DISPLAYED, ad)
        // When this lookup is skipped or finds nothing, no dialog events fire and dialogRef keeps
        // its previous value, possibly from an earlier ad.
        if (ClassUtils.d("org.prebid.mobile.rendering.views.interstitial.InterstitialVideo")) {
            rewardedConfig?.f()?.let { detail ->
                b8.i_2.d(j().a()) {
                    ReflectionUtils.c(
                        ObjectRefId.PREBID_REWARDED_VAST_DIALOG,
                        InterstitialVideo::class.java,
                        ad,
                        detail.vastMD
                    )?.let {
                        // Both events carry the same it.a() payload; it.b() is kept weakly in
                        // dialogRef for extractEndCardDialog to pick up later.
                        l().a(AdEvent2.ON_AD_PLAYER_DATA_READY, it.a())
                        l().a(AdEvent2.ON_AD_DIALOG_DISPLAYED, it.a())
                        dialogRef = WeakReference(it.b())
                    }
                }
            }
        }
    }

    override fun a() {
        // The shared dialog reference is cleared after the base cleanup, so a later
        // extractEndCardDialog call finds nothing from this ad.
        super.a()
        // Because the reference is shared, this also drops a dialog captured by another instance.
        dialogRef?.clear()
        dialogRef = null
    }

    override fun e() {
        // The config is reloaded after the base e(), which replaces rewardedConfig for every
        // instance.
        super.e()
        loadRewardedConfig()
    }

    private fun loadRewardedConfig() {
        // A hard cast: a missing or differently typed config throws, and because init calls this,
        // construction fails with it.
        rewardedConfig = ConfigRegistry.d().c(AdSdk.PREBID, AdFormat.REWARDED) as PrebidAdNetworkRewardedConfig
    }
}

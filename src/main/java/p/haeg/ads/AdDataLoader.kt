/*
 * Pulls a creative ID and either a VAST or an MRAID creative string out of a Bigo Ad object when
 * its view becomes ready. It records which render type and data type were found and exposes them
 * through read-only overrides. Banners go straight to MRAID, while other formats try VAST first
 * and fall back to MRAID. Found values are kept until clearUrls, which empties only the two URL
 * fields.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import sg.bigo.ads.api.Ad
import java.lang.ref.WeakReference

internal class AdDataLoader(
    private val adFormat: AdFormat,
    private val config: AdConfig,
    private val dataRefId: BigoRefIdParams
) : AdDataBase<Any?>() {
    private var _creativeId: String = ""
    private var _vastUrl: String? = null
    private var mraidUrl: String? = null
    private var _adDataType: AdDataType = AdDataType.UNKNOWN
    private var _dataType = RenderType.UNKNOWN

    override fun onAdViewReady(adView: WeakReference<Any?>) {

        // Returns early once a non-blank creative ID and both known types have been recorded, so
        // later view callbacks do nothing.
        if (_creativeId.isNotBlank() && _dataType != RenderType.UNKNOWN && _adDataType != AdDataType.UNKNOWN) return
        if (adView.get() == null) return
        ClassAvailability.isAvailable("sg.bigo.ads.api.Ad")
        (adView.get() as? Ad)?.also { ad ->
            _creativeId = ad.creativeId ?: ""
            if (adFormat == AdFormat.BANNER) {
                loadMraid(ad)
            } else {
                // loadVast returns false when no VAST string was found, so the MRAID lookup is
                // tried instead.
                if (!loadVast(ad)) {
                    loadMraid(ad)
                }
            }
        }

    }

    override fun release() {

    }

    private fun loadVast(ad: Ad): Boolean {
        _vastUrl = fetchCreative(
            dataRefId.vastUrl,
            ad,
            config.vastData.key,
            config.vastData.md.toInt()
        )
        // A non-blank result marks the ad as VIDEO and VAST; a null or blank result leaves both
        // types unchanged.
        return (!_vastUrl.isNullOrBlank()).also {
            if (it) {
                _dataType = RenderType.VIDEO
                _adDataType = AdDataType.VAST
            }
        }
    }

    private fun loadMraid(ad: Ad): Boolean {
        mraidUrl = fetchCreative(
            dataRefId.mraidUrl,
            ad,
            config.data.key,
            config.data.md.toInt()
        )

        // If the key lookup yields nothing, it retries with the reg pattern from the same config
        // entry and the same md value.
        if (mraidUrl.isNullOrBlank()) {
            mraidUrl = fetchCreative(
                dataRefId.mraidUrl,
                ad,
                config.data.reg,
                config.data.md.toInt()
            )
        }
        return (!mraidUrl.isNullOrBlank()).also {
            if (it) {
                _dataType = RenderType.HTML
                _adDataType = AdDataType.MRAID
            }
        }
    }

    private fun fetchCreative(
        refId: AdObjectKey?,
        ad: Ad,
        reg: String,
        md: Int
    ): String? {
        // Returns the value of the reference found by findRefValue, or null when none is found.
        return findRefValue(refId, ad, reg, md)?.value
    }

    override val data: Void?
        get() = null

    override val adDataType: AdDataType
        get() = _adDataType

    override val dataType: RenderType
        get() = _dataType

    override val creativeId: String
        get() = _creativeId

    override val adType: AdDataKind
        get() = AdDataKind.REWARDED_AD_VAST

    override val mraidData: String?
        get() = mraidUrl

    override val vastUrl: String?
        get() = _vastUrl

    /**
     * Only the URLs are cleared; the creative ID and both types keep their values, so the early
     * return in onAdViewReady still applies.
     */
    override fun clearUrls() {
        _vastUrl = null
        mraidUrl = null
    }
}

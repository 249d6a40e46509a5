/*
 * Tracks foreground time in Preferences. When the stored timestamp is older than the configured
 * LTV timeout, it sends the stored metadata and ads to LtvEndpoint. Foregrounding checks the
 * session and then stamps ltltv. Backgrounding adds the elapsed seconds to foregroundSeconds,
 * saves the total under ltltvd and re-stamps ltltv. Both lifecycle hooks do nothing when LTV is
 * disabled, and their work runs in coroutines on CoroutineProvider's scope.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.features.ltv.LtvAd
import com.mibefen.sdk.engine.features.ltv.LtvMetaData
import com.mibefen.sdk.network.endpoints.LtvEndpoint
import kotlinx.coroutines.launch

internal object LtvSessionManager {

    private var lastForegroundTime: Long? = null
    /**
     * Running total of foreground seconds. It stays null until checkSession loads it, a reset
     * zeroes it, or backgrounding adds to it.
     */
    private var foregroundSeconds: Int? = null

    fun onApplicationForegrounded() {
        if (!SdkConfig.blockListConfig.isLtvEnabled()) return

        CoroutineProvider.getScope().launch(b8.z0_2.b()) {
            checkSession()
            lastForegroundTime = System.currentTimeMillis()
            Preferences.getInstance().putLong("ltltv", lastForegroundTime as Long)
        }
    }

    fun onApplicationBackgrounded() {
        if (!SdkConfig.blockListConfig.isLtvEnabled()) return

        CoroutineProvider.getScope().launch(b8.z0_2.b()) {
            val current = System.currentTimeMillis()
            lastForegroundTime?.let {
                // Example: foregrounding at 10,000 ms and backgrounding at 73,500 ms gives 63
                // seconds, because integer division drops the remainder.
                val elapsed = ((current - it) / 1000).toInt()
                foregroundSeconds = elapsed + (foregroundSeconds ?: 0)
                Preferences.getInstance().putInt("ltltvd", foregroundSeconds as Int)
            }
            Preferences.getInstance().putLong("ltltv", current)
        }
    }

    private fun checkSession() {
        val lastLtvMs = Preferences.getInstance().getLong("ltltv", 0)
        val timeout = SdkConfig.blockListConfig.getLtvTimeout()
        when {
            isSessionExpired(lastLtvMs, timeout) -> sendLtvData(timeout)
            // This branch is reached only when the session has not expired, so a live session
            // restores its saved total from Preferences once.
            foregroundSeconds == null -> foregroundSeconds =
                Preferences.getInstance().getInt("ltltvd", 0)
        }
    }

    private fun sendLtvData(timeout: Long) {
        val ltvMeta = LtvMetaData(
            ltltvd = Preferences.getInstance().getInt(
                "ltltvd",
                0
            ),
            stltv = Preferences.getInstance().getLong(
                "stltv",
                0
            ),
            ltltv = Preferences.getInstance().getLong("ltltv", 0),
            cts = timeout
        )
        val adsList = LtvAdsRepository.getAds()
        // With no stored ads, nothing is sent and the session state is not reset.
        if (adsList.isEmpty()) return

        AdEndPointUtils.subscribeEndPoint(
            LtvEndpoint(ltvMeta, adsList)
        ) { result, error, data ->
            onLtvResponse(adsList, result, error, data)
        }
        saveSessionState()
    }

    private fun onLtvResponse(adsList: List<LtvAd>, result: EndpointResponse, error: String?, data: Any?) {
        CoroutineProvider.getScope().launch(b8.z0_2.b()) {
            LtvAdsRepository.saveAds(adsList)
        }
    }

    fun isSessionExpired(lastLtvMs: Long, timeoutMs: Long): Boolean {
        // A stored value of 0, the read default, never counts as expired.
        return lastLtvMs > 0 && System.currentTimeMillis() - lastLtvMs > timeoutMs
    }

    fun resetIfNeeded() {
        if (SdkConstants.isNewSession()) {
            saveSessionState()
        }
    }

    private fun saveSessionState() {
        Preferences.getInstance().putLong("stltv", System.currentTimeMillis())
        foregroundSeconds = 0
        Preferences.getInstance().putInt("ltltvd", 0)
    }
}

/*
 * Adds a rewarded-format time limit on top of AdBaseTimeLimit. create keeps the base action only
 * when the SDK config holds a positive timeout for this ad network, and stores the larger of that
 * value and the configured rewarded limit as publisherTimeout. Each display hook runs the base
 * handling first, then passes the showing Activity or Dialog, the network and the unit id to the
 * rewarded display listener, if one is set.
 */
package p.haeg.ads

import android.app.Activity
import android.app.Dialog
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max

class RewardedTimeLimit internal constructor(
    adContext: AdContext?,
    coroutineScope: CoroutineScope,
    mediation: AdSdk,
    adNetwork: AdSdk,
    classNameList: MutableList<String>,
    val unitId: String?,
    onDoneCallback: (() -> Unit)?
) : AdBaseTimeLimit(
    adContext,
    coroutineScope,
    mediation,
    adNetwork,
    AdFormat.REWARDED,
    classNameList,
    onDoneCallback
) {

    override fun create(onDoneCallback: () -> Unit): AbstractAdAction? {
        val created = super.create(onDoneCallback)
        created ?: return null
        val rewardedTimeoutMap = AdSdkSettings.getSdkConfig().getRewardedTimeLimits()
        val rewardedTimeoutValue =
            rewardedTimeoutMap?.get(adNetwork)?.toLong() ?: 0L
        // When the A/B config enables the rewarded format, the configured limit is zero and the
        // network value alone applies: network 5000 with config 8000 gives 8000, or 5000 under
        // A/B.
        val configuredTimeLimit = when {
            AhConfig.getAbTestingConfig()
                .isAdFormatEnabled(AdFormat.REWARDED) -> {
                0L
            }
            else -> {
                config.getRewardedAdTimeLimit()
            }
        }
        // A missing or zero network entry returns null, dropping the action that super.create
        // built.
        if (rewardedTimeoutValue > 0L) {
            publisherTimeout = max(rewardedTimeoutValue, configuredTimeLimit)
            if (AdSdkSettings.getRewardedAdDisplayListener() != null || publisherTimeout > 0) {
                // Valid when either a display listener is set or a timeout applies
                return created
            }
        }
        return null
    }

    override fun onAdDisplayActivity(activity: Activity?) {
        super.onAdDisplayActivity(activity)
        activity?.let {
            // The listener runs on the main dispatcher, and a null unitId is sent as an empty
            // string.
            scope.launch(Dispatchers.Main) {
                AdSdkSettings.getRewardedAdDisplayListener()?.onRewardedAdDisplayedByActivity(
                    activity, adNetwork, unitId ?: ""
                )
            }
        }
    }

    override fun onAdDisplayDialog(dialog: Dialog?) {
        super.onAdDisplayDialog(dialog)
        dialog?.let {
            scope.launch(Dispatchers.Main) {
                AdSdkSettings.getRewardedAdDisplayListener()?.onRewardedAdDisplayedByDialog(
                    dialog, adNetwork, unitId ?: ""
                )
            }
        }
    }
}

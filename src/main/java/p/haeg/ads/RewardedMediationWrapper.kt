/*
 * Passes mediation parameters straight to MediationAdTask, typed to Any.
 */
package p.haeg.ads

internal class RewardedMediationWrapper(
    mediationParams: MediationParams
) : MediationAdTask<Any>(mediationParams)

/*
 * Passes mediation parameters straight to MediationAdTask, typed to Any.
 */
package p.haeg.ads

class InterstitialMediationWrapper (
    mediationParams: MediationParams
) : MediationAdTask<Any>(mediationParams)

/*
 * Adds nothing of its own; all behavior comes from MediationAdTask<Any>.
 */
package p.haeg.ads

class YieldingMediationAdapter(mediationParams: MediationParams) :
    MediationAdTask<Any>(mediationParams)

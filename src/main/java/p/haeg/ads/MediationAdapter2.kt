/*
 * Applies MediationAdTask to any ad type without adding behavior.
 */
package p.haeg.ads

internal class MediationAdapter2(mediationParams: MediationParams) :
    MediationAdTask<Any>(mediationParams)

/*
 * Binds MediationAdTask to Any and adds no behavior of its own.
 */
package p.haeg.ads

class ObjectMediationAd(mediationParams: MediationParams) : MediationAdTask<Any>(mediationParams)

/*
 * A MediationAdTask typed to Any, built from the given mediation parameters.
 */
package p.haeg.ads

class ObjectMediationHandler(mediationParams: MediationParams) : MediationAdTask<Any>(mediationParams)

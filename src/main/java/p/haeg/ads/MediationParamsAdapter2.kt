/*
 * Binds AbstractMediatorHandler to Any for the given mediation params.
 */
package p.haeg.ads

class MediationParamsAdapter2(mediationParams: MediationParams) :
    AbstractMediatorHandler<Any>(mediationParams)

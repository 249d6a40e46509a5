/*
 * Binds AbstractMediatorHandler to Any, adding no behavior.
 */
package p.haeg.ads

class MediationParamsAdapter(mediationParams: MediationParams) :
    AbstractMediatorHandler<Any>(mediationParams) {
}

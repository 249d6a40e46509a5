/*
 * Passes mediation parameters straight to AbstractMediatorHandler, typed to Any.
 */
package p.haeg.ads

class BannerMediationWrapper(
    mediationParams: MediationParams
) : AbstractMediatorHandler<Any>(mediationParams)

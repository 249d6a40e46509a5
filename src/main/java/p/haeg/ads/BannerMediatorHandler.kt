/*
 * Banner-format handler that adds no behaviour of its own; all of its work comes from
 * AbstractMediatorHandler, typed with Any.
 */
package p.haeg.ads

class BannerMediatorHandler(mediationParams: MediationParams) : AbstractMediatorHandler<Any>(mediationParams)

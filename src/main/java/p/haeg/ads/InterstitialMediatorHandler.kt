/*
 * Interstitial-format handler that adds no behaviour of its own; it relies entirely on
 * AbstractMediatorHandler, typed with Any.
 */
package p.haeg.ads

class InterstitialMediatorHandler(mediationParams: MediationParams) : AbstractMediatorHandler<Any>(mediationParams)

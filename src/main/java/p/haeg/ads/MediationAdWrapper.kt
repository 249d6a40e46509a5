/*
 * Fixes MediationAdTask's type parameter to Any? and adds nothing else.
 */
package p.haeg.ads

internal class MediationAdWrapper(mediationParams: MediationParams) :
    MediationAdTask<Any?>(mediationParams)

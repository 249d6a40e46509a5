/*
 * Fixes MediationAdTask's type parameter to Any and adds nothing else.
 */
package p.haeg.ads

class MediationAdHolder(params: MediationParams) : MediationAdTask<Any>(params) {
}

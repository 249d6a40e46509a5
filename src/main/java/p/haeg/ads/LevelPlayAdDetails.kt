/*
 * Immutable pair of a status string and a LevelPlay network initialization listener.
 */
package p.haeg.ads

import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener

internal data class LevelPlayAdDetails(
    val status: String,
    val adNetworkListener: NetworkInitializationListener) {
    companion object
}

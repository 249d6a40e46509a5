/*
 * Mutes the AppLovin SDK through its settings, guarded by an atomic flag that is set only after
 * the mute has been written.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.MibeFen
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.atomic.AtomicBoolean

object AppLovinMuter {

    private val applovinMuted = AtomicBoolean(false)

    val mutedFlag: AtomicBoolean get() = applovinMuted

    internal fun runMuteAction() = JsonUtils.runCatchingSafe {
        // Once the flag is set, later calls return at once; until both AppLovin classes load,
        // every call tries again.
        if (mutedFlag.get()) return@runCatchingSafe

        if (
            ClassUtils.isAvailable("com.applovin.sdk.AppLovinSdk")
            && ClassUtils.isAvailable("com.applovin.sdk.AppLovinSdkSettings")
        ) {
            AppLovinSdk.getInstance(MibeFen.getContext()).settings.muted = true
            mutedFlag.set(true)
        }
    }
}

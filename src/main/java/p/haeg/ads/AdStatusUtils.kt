/*
 * Helpers that turn SDK and adapter-status values into display names, colours and status strings.
 */
package p.haeg.ads

import android.content.Context
import androidx.core.content.ContextCompat
import com.mibefen.sdk.R
import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.AdSdk
import java.util.Locale

/**
 * Four SDKs get fixed combined names. Every other SDK shows its displayName in upper case with
 * Locale.ROOT, so the text does not change with the device language.
 */
internal fun AdSdk.toDisplayName(): String = when (this) {
    AdSdk.VUNGLE -> "LiftoffMonetize(Vungle)"
    AdSdk.FYBER -> "DTExchange (Fyber)"
    AdSdk.FACEBOOK -> "Meta (Facebook)"
    AdSdk.MYTARGET -> "VK Ad (MyTarget)"
    else -> displayName.uppercase(Locale.ROOT)
}

internal fun AdapterStatus.getStatusColor(context: Context): Int = ContextCompat.getColor(
    context, when (this) {
        // This when is an expression with no else, so it must cover every AdapterStatus value. A
        // new status needs a branch here and in getStatusText.
        AdapterStatus.COMPLETE -> R.color.ah_success_green
        AdapterStatus.VERSION_MISMATCH -> R.color.ah_error_red
    }
)

internal fun AdapterStatus.getStatusText(context: Context): String = context.getString(
    when (this) {
        AdapterStatus.COMPLETE -> R.string.ah_complete
        AdapterStatus.VERSION_MISMATCH -> R.string.ah_version_mismatch
    }
)

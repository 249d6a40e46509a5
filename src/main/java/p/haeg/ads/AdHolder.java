/*
 * Carries one ad object with a type key and an enabled flag, all fixed at construction, plus a
 * public data slot that callers can replace at any time.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdHolder {

    public final boolean enabled;
    @NonNull
    public final AdObjectKey type;
    @Nullable
    public Object data;
    @NonNull
    public final Object object;

    @NonNull
    public Object getObject() {
        return object;
    }

    public void setData(@Nullable Object data) {
        this.data = data;
    }

    public AdHolder(boolean enabled, @NonNull AdObjectKey type, @NonNull Object ad) {
        this.enabled = enabled;
        this.type = type;
        this.object = ad;
    }

    @Nullable
    public Object getData() {
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

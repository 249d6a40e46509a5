/*
 * Wraps an AdCallback so callers get the callback itself, the b() value of its params and a params
 * owner; when the callback or its i() is null, the owner falls back to AdNetworkParams.o.a().
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final public class AdAdapterWrapper extends BaseAdapter {
    public AdCallback adapter;
    public final AdNetworkParams owner;

    public AdAdapterWrapper(AdCallback adapter) {
        this.adapter = adapter;
        AdNetworkParams owner = adapter != null ? adapter.i() : null;
        // The owner is fixed here, so assigning a new adapter later changes b() and d() but not
        // f().
        this.owner = owner == null ? AdNetworkParams.o.a() : owner;
    }

    @Nullable
    @Override
    public AdCallback b() {
        return adapter;
    }

    @Override
    public Object d() {
        if (this.adapter != null) {
            AdNetworkParams params = adapter.i();
            if (params != null) {
                return params.b();
            }
        }
        return null;
    }

    @NonNull
    @Override
    public AdNetworkParams f() {
        return owner;
    }

    @Nullable
    @Override
    public Void c() {
        return null;
    }
}

/*
 * Adapts an IronSource ad for inspection. The ad goes to the base class as a weak reference.
 * Request fields such as the ad unit id, mediation SDK and size come from AdData2, and content
 * fields such as ids, data kind and provider come from the AdDataBase. Once the ad loads, the base
 * class's s() value is passed to the AdDataBase as a weak reference; a() releases both helpers
 * after the base cleanup.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.List;

public class IronSourceAd extends BaseNativeAdapter implements AdOperations {

    public final AdData2 adRequestInfo;
    public final AdDataBase<Object> adAdapter;
    public final boolean forceBidding;

    public IronSourceAd(Object ad, @Nullable List<String> activityNames, AdData2 adRequestInfo, AdDataBase<Object> adAdapter, @Nullable AdContext context, boolean forceBidding) {
        super(activityNames, context);
        c(new WeakReference<>(ad));
        this.adRequestInfo = adRequestInfo;
        this.adAdapter = adAdapter;
        this.forceBidding = forceBidding;
    }

    @NonNull
    @Override
    public String a(@Nullable Object nativeAd) {
        // The argument is ignored; the id always comes from the AdDataBase.
        return adAdapter.f();
    }

    @Override
    public void a() {
        super.a();
        adAdapter.l();
        adRequestInfo.m();
    }

    @Nullable
    @Override
    public String b() {
        return null;
    }

    @Override
    public boolean c() {
        // True when the mediation SDK is IronSource or LevelPlay, or when forceBidding is set; for
        // example, AdMob mediation with forceBidding false gives false.
        return r() == AdSdk.IRONSOURCE || r() == AdSdk.LEVELPLAY || forceBidding;
    }

    @Override
    public void e() {
        if (adAdapter != null) {
            adAdapter.b();
        }
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return adRequestInfo.d();
    }

    @Nullable
    @Override
    public String h() {
        if (adAdapter != null) {
            return adAdapter.k();
        }
        return null;
    }

    @Nullable
    @Override
    public String l() {
        if (adAdapter != null) {
            return adAdapter.j();
        }
        return null;
    }

    @Nullable
    @Override
    public AdDataKind k() {
        if (adAdapter != null) {
            return adAdapter.g();
        }
        return null;
    }

    @Nullable
    @Override
    public String n() {
        return null;
    }

    @NonNull
    @Override
    public AdSdk d() {
        // Always reports IRONSOURCE, whatever mediation SDK r() returns from the request.
        return AdSdk.IRONSOURCE;
    }

    @Override
    public void onAdLoaded(@Nullable Object ad) {
        if (s() != null && adAdapter != null) {
            adAdapter.a(new WeakReference<>(s()));
        }
    }

    @Nullable
    @Override
    public String p() {
        return adRequestInfo.e();
    }

    @NonNull
    @Override
    public AdSizeInfo q() {
        // Size info is always read for the INTERSTITIAL format, whatever the ad's format.
        return adRequestInfo.a(AdFormat.INTERSTITIAL);
    }

    @NonNull
    @Override
    public AdSdk r() {
        return adRequestInfo.j();
    }

    @Nullable
    @Override
    public AdDataProvider<?> j() {
        return adAdapter;
    }
}

/*
 * Builds the rendering pieces for a native custom-format ad. a(ad) wraps the ad in AdData2,
 * reports it, and looks up adapter info by the key that b(ad, adData, tag) returns. It then takes
 * the JSON source, renderer and data holder from the registered components, or uses defaults when
 * there are none. The two-argument b(ad, json) builds its result only from the renderer that a(ad)
 * sets.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import org.json.JSONObject;

public class AdMobCustomFormatAdapter extends BaseNativeAdapter2<NativeCustomFormatAd> {

    public final AdmobGamNativeAdReflectionIds reflectionIds;
    public final AdSdk sdk;

    @Override
    public void a(@NonNull NativeCustomFormatAd ad) {
        AdData2 adData = new AdData2(sdk, ad, AdFormat.NATIVE, mediationInfo);
        AdDataReporter.a(ad, adData, "AdMobAdapter");
        String replaceKey = b(ad, adData, "AdMobAdapter");
        adapterInfo = AdapterRegistry.a.a(replaceKey);
        // When this check on adapterInfo returns true, the method stops and leaves adJsonSource,
        // renderer and dataHolder as they were.
        if(a(adapterInfo, "AdMobAdapter")) {
            return;
        }
        AdapterComponents components = adapterInfo.h();
        if (components != null) {
            adJsonSource = components.a();
            renderer = components.b();
        } else {
            adJsonSource = new EmptyAdJsonSource();
            renderer = new CustomFormatRenderer(sdk, adData, reflectionIds);
        }
        // components.a() may give null; the JSON source and the data holder are then left unset.
        if (adJsonSource != null) {
            AdDataHolder2 adHolder = adJsonSource.d();
            if (adHolder != null) {
                dataHolder = adHolder;
            } else {
                dataHolder = new ClickUrlDataEnricher();
            }
        }
    }

    public AdMobCustomFormatAdapter(@NonNull MediationParams mediationParams, @NonNull AdmobGamNativeAdReflectionIds reflectionIds) {
        super(mediationParams);
        this.sdk = mediationParams.e();
        this.reflectionIds = reflectionIds;
        this.mediationInfo = mediationParams.f();
    }

    @Override
    public AdResult2 b(@NonNull NativeCustomFormatAd nativeAd, @Nullable JSONObject json) {
        return new AdResult2(null, renderer.d());
    }

    @Nullable
    @Override
    public Object m() {
        return null;
    }
}

/*
 * Chooses the Chartboost rewarded adapter. It builds either bid-response data or config-backed ad
 * data and attaches it to the params, then maps the data's c() kind to a VAST, JSON or default
 * adapter.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class ChartboostRewardedFactory implements AdNetworkAdapterFactory {
    @NonNull
    @Override
    public AdCallback a(@NonNull AdNetworkParams adNetworkParams) {
        // Only the non-bidding branch uses this config.
        ChartboostAdConfig config = (ChartboostAdConfig) AdManager.d().c(AdSdk.CHARTBOOST, AdFormat.REWARDED);
        final AdDataBase adData;
        // When m() is true, a ChartboostBidResponse is built over a weak reference to d().
        // Otherwise ChartboostAdData is built over b().
        if (adNetworkParams.m()) {
            adData = new ChartboostBidResponse() ;
            adData.a(new WeakReference<>(adNetworkParams.d()));
        } else {
            ChartboostAdData chartboostAdData = new ChartboostAdData(config);
            chartboostAdData.a(new WeakReference<>(adNetworkParams.b()));
            adData = chartboostAdData;
        }
        adNetworkParams.a(adData);
        switch (adData.c()) {
            case VAST:
                return new ChartboostVastAdapter(adNetworkParams);
            case JSON:
                return new ChartboostRewardedAdapter(adNetworkParams);
            // Any kind other than VAST or JSON gets the default adapter; a null kind makes the
            // switch throw.
            default:
                return new ChartboostDefaultAdapter(adNetworkParams);
        }
    }
}

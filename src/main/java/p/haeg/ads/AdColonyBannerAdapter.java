/*
 * Connects AdColony banner callbacks to the controller. The constructor takes the listener held in
 * the mediation params, and viewListener handles each AdColony event. Each handler first does the
 * controller's own work through the super call or the fill logic, then passes the same event to
 * that listener when it is not null. On a fill, the view is stored on the wrapper held by
 * adReference, and a LoadedBannerAd is built from the session, the ad info, the settings and the
 * wrapper's container; it is told the ad has loaded before the client hears of the fill.
 * getViewListener returns viewListener to the caller.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.adcolony.banner.AdColonyBannerWrapper;

public class AdColonyBannerAdapter extends AdController<AdColonyBannerWrapper> {

    /**
     * Listener taken from the mediation params by a cast, so a listener of another type throws
     * ClassCastException in the constructor; it may be null, and every forwarding step checks for
     * that.
     */
    public final AdColonyAdViewListener clientListener;

    public AdColonyBannerAdapter(@NonNull MediationParams mediationParams) {
        super(mediationParams);
        clientListener = (AdColonyAdViewListener) mediationParams.getListener();
        // By this point clientListener is set, and so is viewListener, since field initializers
        // run after super() and before the rest of the constructor body.
        initialize();
    }

    public final AdColonyAdViewListener viewListener = new AdColonyAdViewListener() {


        @Override
        public void onRequestFilled(AdColonyAdView ad) {
            // Must come first: createAdInfo reads the zone id from the view stored on this
            // wrapper, and the container is read from the same wrapper.
            adReference.get().setAdColonyAdView(ad);

            onAdFilled();
            AdNetworkParams adNetworkParams = new AdNetworkParams(adSession, createAdInfo(adReference.get(), null, null), ad, adSettings, ahListener, inAppBidding);
            adNetworkParams.setContainer(adReference.get().getContainer());
            loadedAd = new LoadedBannerAd(adNetworkParams);
            if (loadedAd != null) {
                loadedAd.onAdLoaded(ad);
            }
            if (clientListener != null) {
                clientListener.onRequestFilled(ad);
            }
        }

        @Override
        public void onClicked(AdColonyAdView ad) {
            super.onClicked(ad);
            if (clientListener != null) {
                clientListener.onClicked(ad);
            }
        }

        @Override
        public void onClosed(AdColonyAdView ad) {
            // The loaded banner is stopped before the client is told the ad closed.
            super.onClosed(ad);
            if (loadedAd != null) {
                loadedAd.onStop();
            }
            if (clientListener != null) {
                clientListener.onClosed(ad);
            }
        }

        @Override
        public void onLeftApplication(AdColonyAdView ad) {
            super.onLeftApplication(ad);
            if (clientListener != null) {
                clientListener.onLeftApplication(ad);
            }
        }

        @Override
        public void onOpened(AdColonyAdView ad) {
            super.onOpened(ad);
            if (clientListener != null) {
                clientListener.onOpened(ad);
            }
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            super.onRequestNotFilled(zone);
            if (clientListener != null) {
                clientListener.onRequestNotFilled(zone);
            }
        }
    };

    @Override
    public void onAttach() {
        // no operation required
    }

    @Override
    public void onDetach() {
        // no operation required
    }

    @Override
    public void onRelease() {
        // no operation required
    }

    @NonNull
    public AdData2 createAdInfo(AdColonyBannerWrapper ad, String unitId, Object set) {
        // unitId and set are not used; the data comes only from the wrapper's container and the
        // zone id of its AdColony view, so the view must already be set on the wrapper.
        return new AdData2(AdSdk.ADCOLONY, ad.getContainer(), AdFormat.BANNER, ad.getAdColonyAdView().getZoneId());
    }

    @Nullable
    @Override
    public Object getViewListener() {
        return viewListener;
    }
}

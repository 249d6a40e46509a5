/*
 * Loads and shows one full-screen interstitial ad at a time through the ads SDK. init must run
 * first, because it decodes the ad unit id, builds the request configuration and registers this
 * object as the load listener. A successful load stores the ad, and show registers this object for
 * display events. Every ending path (dismissal, failure to load or failure to show) goes through
 * onAdClosed. That method clears the ad, resets the static showing flag and runs the one-shot
 * onDismissed action, and a dismissal also preloads the next ad.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.content.Context;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class InterstitialAdManager implements
        InterstitialAdEventListener,
        InterstitialAdLoadListener {

    private final String tag = "CG-ADS-Inter";
    private Context context;
    private InterstitialAdLoader adLoader;
    private AdRequestConfiguration requestConfig;
    private  InterstitialAd loadedAd = null;

    /**
     * Static, so other code can check whether any interstitial is on screen without holding an
     * instance.
     */
    private static boolean adShowing = false;

    public static boolean adVisible = false;

    private WeakReference activityRef = null;
    /**
     * The ad is shown over the current activity from AppContextHolder, not over the context passed
     * to init.
     */
    private Activity getActivity(){
        return common.AppContextHolder.getCurrentActivity();
    }

    public static boolean isAdShowing(){
        return adShowing;
    }

    public void init(Context context, List<String> contextTags){
        // the first element is the offset, the rest are shifted characters
        final int[] encodedAdUnitId = {2009, 2665, 2369, 2625, 2369, 2401, 2457, 2425, 2409, 2433, 2401, 2449, 2441, 2369, 2449 };
        StringBuffer val = new StringBuffer();
        for( int i = 1; i < encodedAdUnitId.length; i++ ){
            val.append( (char)((encodedAdUnitId[i]-encodedAdUnitId[0]) >>3) );
        }
        final String adUnitId = val.toString();

        // The caller's context tags go on every request built from this configuration.
        requestConfig = new AdRequestConfiguration.Builder(adUnitId)
               .setContextTags(contextTags)
               .build();

        adLoader = new InterstitialAdLoader(context);
        adLoader.setAdLoadListener(this);
        this.context = context;
    }

    private void loadAd(){
        // Cleared first, so isLoaded reports false until onAdLoaded stores the new ad.
        loadedAd = null;
        adLoader.loadAd(requestConfig);
    }

    public boolean isLoaded(){
        return loadedAd!=null;
    }

    public void requestAd( ){
        // Keeps an already loaded ad instead of replacing it.
        if (loadedAd==null) loadAd();
    }

    /**
     * Shared ending path; onDismissed runs at most once because it is nulled after running.
     */
    private void onAdClosed(  ){
        loadedAd = null;
        adShowing = false;
        if (null!=onDismissed){
            onDismissed.run();
            onDismissed = null;
        }
    }

    /**
     * One-shot action, also fired when a load fails, not only when the ad is closed.
     */
    Runnable onDismissed = null;
    public void show( ){
        // With no loaded ad this does nothing, and onDismissed is not run.
        if (loadedAd!=null) {
            loadedAd.setAdEventListener(this);
            adShowing=true;
            loadedAd.show(getActivity());
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        loadedAd = interstitialAd;
    }

    @Override
    public void onAdFailedToLoad( AdRequestError error ) {
        onAdClosed();
    }

    @Override
    public void onAdShown() {
        adShowing = true;
    }

    @Override
    public void onAdDismissed() {
        onAdClosed();
        // Only a normal dismissal preloads the next ad; the failure paths leave loading to the
        // next requestAd call.
        requestAd();
    }

    @Override
    public void onAdClicked() {
        PaywallGateway.logScreen("ad/inter/clicked");
    }

    @Override
    public void onAdFailedToShow(AdError adError) {
        onAdClosed();
    }

    @Override
    public void onAdImpression(ImpressionData impressionData) {
    }
}

/*
 * Loads and shows full-screen app-open ads through the imported ad SDK. The constructor builds the
 * request, hooks process foreground events to showAdOnForeground, and keeps the last started
 * activity only if it is a MainActivity. showAd passes premium, paywall, block and two-minute
 * checks before showing the cached ad, or else starts a load. The load and ad callbacks then fill
 * or clear that cache, restart loading after a dismissal and keep the static adShowing flag in
 * step. preload is where this object registers as the load listener.
 */
package com.obnenia.clipglider3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// Менеджер App Open рекламы от Яндекса
public class AppOpenAdManager
        implements AppOpenAdLoadListener,
        AppOpenAdEventListener {

    private final Context context;
    private final AppOpenAdLoader loader;
    private final AdRequestConfiguration requestConfig;

    /**
     * Set by compareAndSet in loadIfAllowed and cleared by both load callbacks, so at most one
     * load request is in flight at a time.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * A weak reference does not keep the activity from being garbage-collected after it is
     * destroyed. It is null when the last started activity was not a MainActivity.
     */
    private WeakReference<Activity> activityRef = null;
    // Последнее загруженное объявление (может быть null)
    private AppOpenAd loadedAd = null;

    // время последнего показа (ms). Не показываем чаще, чем раз в 2 минуты
    private long lastShownAt = 0;

    /**
     * Static switch read only by showAd: while it is true no ad is shown, but loading is not
     * affected.
     */
    public static boolean isBlocked;

    public AppOpenAdManager(Application app, List<String> contextTags) {
        this.context = app;
        this.loader = new AppOpenAdLoader(app);

        // идентификатор рекламного блока хранится в закодированном виде
        int[] ic = {789, 1445, 1149, 1405, 1149, 1181, 1237, 1205, 1189, 1213, 1181, 1229, 1221, 1149, 1237};
        StringBuffer p = new StringBuffer();
        // Index 0 serves only as an offset subtracted from every other entry and is never emitted.
        // Indexes 1 through 14 each yield one character after the shift right by 3.
        for (int ii=1; ii<15; ii++){
            p.append((char)((ic[ii]-ic[0])>>3));
        }
        String id = new String(p);


        this.requestConfig = new AdRequestConfiguration.Builder(id)
                .setContextTags(contextTags)
                .build();

        Runnable appWentToForegroundHandler = new Runnable(){
            @Override
            public void run() {
                showAdOnForeground();
            }
        };
        // The wrapped Runnable runs on each process onStart, so showAdOnForeground fires whenever
        // the app comes back to the foreground.
        DefaultProcessLifecycleObserver observer = new DefaultProcessLifecycleObserver(appWentToForegroundHandler);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);

        app.registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Runs for every activity start in the app. Starting any other activity clears the reference,
     * so a foreground event shows nothing unless MainActivity was the most recent activity to
     * start.
     */
    private class ActivityTracker implements LifecycleNoOpCallbacks {
        @Override
        public void onActivityStarted(Activity a) {
            if (a instanceof MainActivity){
                activityRef = new WeakReference<Activity>(a);
            }else{
                activityRef = null;
            }
        }
    }

    /**
     * Detaches this listener before dropping the ad, so the discarded ad no longer calls back into
     * this manager.
     */
    private void clearAd() {
        if (loadedAd != null) {
            loadedAd.setAdEventListener(null);
            loadedAd = null;
        }
    }

    /** Показываем рекламу, когда приложение открывается/возвращается в foreground. */
    public void showAdOnForeground() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) showAd(activity);
    }



    /** Предзагрузка рекламы. */
    public void preload() {
        loader.setAdLoadListener(this);
        loadIfAllowed();
    }

    /** Показать рекламу немедленно, если она загружена. */
    public boolean showAd(Activity activity){
        // These checks come first, so a premium user or an open paywall gets neither an ad nor a
        // new load.
        if (GuiController.isPremium() || com.obnenia.clipglider3.PayWall.PayWallManager.isDialogShowing()) {
            return false;
        }
        // не показывать, если показ заблокирован
        if (isBlocked) {
            return false;
        }
        // проверяем лимит: не показываем чаще, чем раз в 2 минуты
        long now = System.currentTimeMillis();
        // 2 * 60 * 1000 = 120000 ms, measured from the last dismissal because only onAdDismissed
        // sets lastShownAt. An ad dismissed at t = 0 blocks shows until t = 120000. The initial 0
        // lets the first show through.
        if (now - lastShownAt < 2 * 60 * 1000) {
            return false;
        }

        // The ad is not cleared here. It stays cached until onAdDismissed, so a failed show leaves
        // it in place for the next attempt.
        if (loadedAd != null) {
            // назначаем слушателя событий и показываем
            loadedAd.setAdEventListener(this);
            loadedAd.show(activity);
            return true;
        }
        // With nothing cached, a load starts and the caller gets false, so this call shows nothing
        // and a later call can use the loaded ad.
        loadIfAllowed();
        return false;
    }

    private void loadIfAllowed() {
        // если пользователь — premium, или приложение на экране телевизора, или первый запуск — ничего не делаем
        if (GuiController.isPremium()
                || GuiController.isTvDevice()
                || GuiController.isFirstRun()) {
            return;
        }
        // защита от повторной загрузки
        if (loading.compareAndSet(false, true)) {
            loader.loadAd(requestConfig);
        }
    }

    /* AppOpenAdLoadListener */
    @Override
    public void onAdLoaded(AppOpenAd appOpenAd) {
        // Caches the ad for the next showAd call and frees the flag so another load may start
        // later.
        this.loadedAd = appOpenAd;
        loading.set(false);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError adRequestError) {
        loading.set(false);
        // Можно логировать adRequestError.getDescription()
    }

    /* AppOpenAdEventListener */
    @Override public void onAdShown() {
        // The paywall state is passed false while the ad is on screen, and true again when the ad
        // fails to show or is dismissed.
        GuiController.notifyPaywallState(false);
        adShowing = true;
    }
    @Override public void onAdFailedToShow(AdError adError) {
        GuiController.notifyPaywallState(true);
        adShowing = false;
    }
    @Override public void onAdDismissed() {
        // Гасим ссылку на кешированную рекламу и удаляем слушателя
        clearAd();

        GuiController.notifyPaywallState(true);

        // Обновляем время показа и предзагружаем следующую
        adShowing = false;
        lastShownAt = System.currentTimeMillis();
        loadIfAllowed();
    }
    @Override public void onAdClicked() { }
    @Override public void onAdImpression(ImpressionData impressionData) {
    }


    /**
     * Static, so isAdShowing can be read without a reference to a manager.
     */
    private static boolean adShowing = false;
    public static boolean isAdShowing(){return adShowing;}

}

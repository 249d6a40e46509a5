package p.haeg.ads;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.adapter.VerificationStatus;
import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for blocking ad adapters that provides common blocking and tracking logic
 */
abstract public class BaseBlockingAdAdapter extends AdDataRenderer {

    /**
     * Blocking engine that handle blocking functionality
     */
    public final WebViewCallback blockingEngine;

    /**
     * Tracks ad data and coordinates blocking operations
     */
    public AdDataHolder tracker;
    /**
     * Both triggers are created only for full-screen formats. For other formats they stay null,
     * and a() still passes them to l().b().
     */
    public AdEventCallback<Long> durationTrigger;
    public AdEventCallback<ClickThresholdData.ClickThresholdItem> clickTrigger;
    public AdDataSource adInfo;
    public final AdFormat adFormat;

    /**
     * Set by the blocking listener, read back through its b(), and reset only in a().
     */
    public boolean durationExceeded = false;

    public boolean clickThresholdExceeded = false;

    /**
     * Internal listener that handles blocking events
     */
    public final BlockingListener blockingListener = new BlockingListener() {
        // Stops the tracker, flags the duration, then delegates to the overload below. That
        // overload also sets clickThresholdExceeded, so after a block both a() and b() of this
        // listener return true.
        @Override
        public void a(@NonNull WeakReference<WebView> webViewRef, @NonNull Set<AdBlockReason> blockReasons, @Nullable String blockUrl, @Nullable String blockFriendlyReason) {
            // Stop the ad tracker and mark duration as exceeded
            if (tracker != null) {
                tracker.q();
            }
            durationExceeded = true;
            q();

            // Notify that the ad was blocked
            l().a(AdTask.ON_AD_BLOCKED, blockReasons.toArray(new AdBlockReason[blockReasons.size()]));
            // A fresh empty set is passed as the experimental reasons, since this path carries
            // none.
            a(webViewRef, blockReasons, new HashSet<AdBlockReason>(), blockUrl, blockFriendlyReason);
        }

        @Override
        public void a(@NonNull WeakReference<WebView> webViewRef, @NonNull Set<AdBlockReason> blockReasons, @NonNull Set<AdBlockReason> expBlockReasons, @Nullable String blockUrl, @Nullable String blockFriendlyReason) {
            // Mark click threshold as exceeded and report the event
            clickThresholdExceeded = true;
            // The report goes out only when a refresh handler exists. webViewRef.get() may be null
            // if the WebView is gone by now.
            if (j().g() != null) {
                j().g().a(j().i().i(), adFormat, adInfo.d(), adInfo.a(webViewRef.get()), adInfo.getAdUnitId(), j().k(), blockReasons, expBlockReasons, blockUrl, blockFriendlyReason);
            }
        }


        /**
         * Reports a house campaign, or a not blocked ad, to the refresh handler.
         */
        public final void reportVerificationResult(boolean isAlreadyBlocked) {

            // A house campaign is reported whatever isAlreadyBlocked says. A not-blocked message
            // goes out only when not blocked. A blocked, non-house ad sends nothing.
            AdNetworkParams adNetworkParams = j();
            if (adNetworkParams == null) {
                // Cannot proceed without the ad network params
                return;
            }

            AdRefreshHandler adRefreshHandler = adNetworkParams.g();
            if (adRefreshHandler == null || adInfo == null) {
                // Cannot proceed without the necessary components
                return;
            }

            AdData2 adData = adNetworkParams.i();

            // The ad object may be null when no AdData2 is attached, and it is still passed on.
            Object adObject = adData != null ? adData.i() : null;

            AdSdk adNetwork = adInfo.d();
            String adUnitId = adInfo.getAdUnitId();
            AHListener adListener = adNetworkParams.k();

            AdFilterData adFilterData = adInfo.m();
            // we send house campaign message
            if (adFilterData != null && adFilterData.l()) {
                adRefreshHandler.a(adObject, adFormat, adNetwork, adUnitId,
                        DirectMediationAdNotVerifyReason.NOT_ANALYZED_HOUSE_CAMPAIGN, adListener);

            } else if (!isAlreadyBlocked) { // we send not blocked message

                adRefreshHandler.a(adObject, adFormat, adNetwork, adUnitId, adListener);
            }
        }

        /**
         * Checks if the click threshold has been exceeded.
         */
        @Override
        public boolean a() {
            return clickThresholdExceeded;
        }

        /**
         * Checks if the duration has been exceeded.
         */
        @Override
        public boolean b() {
            return durationExceeded;
        }

        @Override
        public void c() {
            BaseBlockingAdAdapter.this.r();
        }

        @Override
        public void d() {
            // The o() flag makes d() act only on its first call, and later calls return at once.
            if (o().get()) {
                return;
            }
            // The flag is set before publishing, so a d() call made while publishing returns
            // early.
            o().set(true);


            // Process any ad information extracted from the blocking engine
            publishFilterData();

            // Schedule the verification report
            AdLoadManager.a().a(new AdLoadTask(this::runVerificationReport));
            // Process and notify about ad type information found during blocking
            l().a(AdTask.ON_AD_TYPE_EXTRACTED, adInfo.f());
        }

        /**
         * Checks if the ad content has been blocked
         *
         */
        public final boolean isContentBlocked() {
            // Any exception, including one thrown while building the WebView set, is logged and
            // counts as not blocked.
            try {
                Set<String> webViews = VungleWebViewFactory.a(adInfo.l(), AdManager.d().e());
                return hasBlockedContent(webViews);
            } catch (Exception e) {
                SdkLogger.log(e);
                return false;
            }
        }

        /**
         * Runs the blocking check and reports its result
         */
        private void runVerificationReport() {
            boolean isBlocked = isContentBlocked();
            reportVerificationResult(isBlocked);
        }

        /**
         * Publishes the ad filter data, if it was extracted
         */
        public final void publishFilterData() {
            // Publishing is skipped after cleanup and when no filter data was extracted.
            if (adInfo == null) {
                return;
            }

            AdFilterData adFilterData = adInfo.m();
            if (adFilterData != null) {
                l().a(AdTask.ON_AD_FILTER_DATA_EXTRACTED, adFilterData);
            }
        }
    };

    /**
     * Constructor for BaseBlockingAdAdapter
     *   @param dataParams    Ad data parameters containing configuration
     * @param clicksEnabled  Whether click blocking is enabled
     */
    public BaseBlockingAdAdapter(@NonNull AdNetworkParams dataParams, @NonNull FeatureManager feature, boolean clicksEnabled) {
        // The duration trigger defaults to true for the tracker.
        this(dataParams, feature, clicksEnabled, true);
    }
    public BaseBlockingAdAdapter(@NonNull AdNetworkParams dataParams, @NonNull FeatureManager feature, boolean clicksEnabled, boolean durationTrigger) {
        super(dataParams, feature);

        // Store configuration parameters
        this.adFormat = feature.f().i();
        // initTriggers reads adFormat, so it must follow that assignment. It runs before
        // blockingEngine and tracker exist.
        initTriggers();
        // Initialize blocking components
        this.blockingEngine = new WebViewCallback(blockingListener, adFormat, dataParams.i().i(),
                dataParams.j() != null ? dataParams.j().a() : null, null, clicksEnabled);

        // The boolean durationTrigger passed here is the constructor argument, not the field of
        // the same name set by registerDurationTrigger.
        this.tracker = new AdDataHolder(adFormat, dataParams.i().i(), l(),
                dataParams.o(), m().g(), durationTrigger, dataParams.i().k());


    }

    @Override
    public AdResult c() {
        return blockingEngine.b();
    }

    @Override
    public void c(@Nullable Activity activity) {
        // adInfo, which onAdDataReady sets, receives the activity before the parent handles it.
        adInfo.a(activity);
        super.c(activity);
    }


    /**
     * onAdDataReady must assign adInfo, because startTracking hands it to the tracker and the
     * engine.
     */
    public void loadAd(Object adObject, @NonNull AdData2 adData, @Nullable AdDataKind dataKind, AdDataHolder2 adClickUrlUtility) {
        // must be first, we have a chance to modify the original data if needed
        onAdDataReady(adObject, adData);
        startTracking(adData.d(), dataKind, adClickUrlUtility);
    }

    @Override
    public void b() {
        blockingEngine.a();
    }



    /**
     * Reports a block with no WebView object, no URL or reason text, and no experimental reasons.
     */
    public final void reportBlockedAd(Set<AdBlockReason> adBlockReasons) {
        if (j().g() == null)
            return;
        j().g().a(j().i().i(), adFormat, adInfo.d(),
                adInfo.a((Object) null),
                adInfo.getAdUnitId(),
                j().k(),
                adBlockReasons, new HashSet<>(), null, null);
    }

    /**
     * Starts tracking the ad of the given ad unit and hands the tracker to the blocking engine.
     *
     * @param adId The ad unit id of the ad to be tracked
     */
    public final void startTracking(@NonNull String adId, @Nullable AdDataKind adDataKind, AdDataHolder2 adClickUrlUtility) {
        // The tracker is null after a(), so tracking can only start before cleanup.
        tracker.a(adId, adInfo, adDataKind, adClickUrlUtility);
        blockingEngine.a(adInfo, tracker);
    }

    /**
     * Clean up method that removes ad tracking and clears blocking engine
     */
    @Override
    public void a() {
        // Clear blocking engine
        if (blockingEngine != null) {
            // Order: engine, tracker, adInfo, triggers, then the parent last.
            blockingEngine.f();
        }

        // Clear tracker resources
        if (tracker != null) {
            tracker.a();
            tracker = null;
        }

        // Clear adInfo
        if(adInfo != null) {
            adInfo.a();
            adInfo = null;
        }

        // Unregister triggers
        l().b(durationTrigger);
        durationTrigger = null;
        l().b(clickTrigger);
        clickTrigger = null;
        // The flags are reset so the listener reports neither limit as exceeded after cleanup.
        durationExceeded = false;
        clickThresholdExceeded = false;

        // Call parent cleanup
        super.a();

    }

    public abstract void onAdDataReady(Object adObject, AdData2 adData2);


    public boolean hasBlockedContent(@NonNull Set<String> includedSet) {
        // Returns false without asking the engine for an empty set, after cleanup, or when
        // adInfo.c() is false.
        if (includedSet.isEmpty() || adInfo == null || blockingEngine == null || !adInfo.c()) {
            return false;
        }
        return blockingEngine.a(includedSet);
    }


    /**
     * Returns the ad SDK associated with this adapter.
     */
    @Override
    public AdSdk d() {
        if (adInfo != null) {
            return adInfo.d();
        }
        // NONE is returned once cleanup has cleared adInfo.
        return AdSdk.NONE;
    }

    @Override
    public void e() {
        if (tracker != null) {
            tracker.r();
        }
    }

    @Override
    public VerificationStatus h() {
        return VerificationStatus.DO_NOT_WAIT;
    }

    @Override
    public void onStop() {
        blockingEngine.e();
    }

    /**
     * Registers the full screen duration and click threshold triggers
     */
    public final void initTriggers() {
        registerDurationTrigger();
        registerClickTrigger();
    }

    public final void registerClickTrigger() {
        // Click thresholds are watched only for full-screen formats.
        if (adFormat.isFullScreenFormat()) {
            clickTrigger = new AdEventCallback<>(AdTask.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, item -> onClickThresholdReached((ClickThresholdData.ClickThresholdItem) item));
            l().a(clickTrigger);
        }
    }

    public final void registerDurationTrigger() {
        if (adFormat.isFullScreenFormat()) {
            durationTrigger = new AdEventCallback<>(AdTask.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, timeElapsed -> onDurationLimitReached((Long) timeElapsed));
            l().a(durationTrigger);
        }
    }

    /**
     * Stops the engine, hands it the elapsed time, emits ON_AD_BLOCKED locally, then reports
     * APP_EXPERIENCE_FORCE_CLOSE_AD.
     */
    public d7.g0_2 onDurationLimitReached(Long timeElapsed) {
        // Stop all blocking activities when limit is reached
        blockingEngine.e();
        blockingEngine.a(timeElapsed);
        l().a(AdTask.ON_AD_BLOCKED, new AdBlockReason[]{AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD});
        Set<AdBlockReason> adBlockReasons = new HashSet<>();
        adBlockReasons.add(AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD);
        reportBlockedAd(adBlockReasons);
        return d7.g0_2.a;
    }

    /**
     * Same sequence as the duration limit, with the threshold item and
     * APP_EXPERIENCE_CLICKS_THRESHOLD.
     */
    public d7.g0_2 onClickThresholdReached(@Nullable ClickThresholdData.ClickThresholdItem item) {
        // Stop all blocking activities when limit is reached
        blockingEngine.e();
        blockingEngine.a(item);
        l().a(AdTask.ON_AD_BLOCKED, new AdBlockReason[]{AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD});
        Set<AdBlockReason> adBlockReasons = new HashSet<>();
        adBlockReasons.add(AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD);
        reportBlockedAd(adBlockReasons);
        return d7.g0_2.a;
    }
}

package com.obnenia.clipglider3;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Rational;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.obnenia.clipglider3.MediaSess.MediaBroadcastReceiver;
import com.obnenia.clipglider3.MediaSess.MediaService;
import com.obnenia.clipglider3.MediaSess.MyApp;
import com.obnenia.clipglider3.PayWall.InterstitialAdManager;
import com.obnenia.clipglider3.PayWall.PaymentProvider;
import com.obnenia.clipglider3.PayWall.PaywallGateway;
import com.obnenia.clipglider3.PayWall.PayWallInit;
import com.obnenia.clipglider3.PayWall.PayWallManager;
import com.obnenia.clipglider3.Trackers.ContentHints;
import com.obnenia.clipglider3.Trackers.TrackerState;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import playback.PlaybackController;
import playback.PlayerControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import common.AppContextHolder;
import common.ExternalPayments;
import common.JsCallback;

import l9.ShakeOptions;

import com.linkedin.urls.Url;
import com.linkedin.urls.detection.UrlDetector;
import com.linkedin.urls.detection.UrlDetectorOptions;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static TrackerState analytics;
    public static RemoteConfigFlag autorotationSetting = new RemoteConfigFlag("enable_autorotation", 0, true);
    public static RemoteConfigFlag shakeMenuSetting = new RemoteConfigFlag("enable_shake_for_menu", 0, true);
    public static RemoteConfigFlag textScaleSetting = new RemoteConfigFlag("text_scale", 100, true, true);
    public static RemoteConfigFlag sleepTimerSetting = new RemoteConfigFlag("sleep_timer_mins", 99999, true, true);
    public static RemoteConfigFlag tvModeSetting = new RemoteConfigFlag("force_tv_mode", 0, true);
    public static RemoteConfigFlag bugfix1Setting = new RemoteConfigFlag("bugfix1_enable", 0, false, true);
    public static RemoteConfigFlag dummySetting = new RemoteConfigFlag("_dummy_setting", 0, false);
    public AppOpenAdManager adController;
    public PermissionRequest pendingPermissionRequest = null;
    public static Runnable pendingPermissionAction = null;
    public static ContentHints contentHints = null;
    public static int fileChooserRequestCode = 100;
    public static ValueCallback fileChooserCallback = null;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean paywallConfigFlag = false;
    private static boolean antiSlowdownEnabled = true;
    private static String workaroundMethod = "";
    static GuiController webController;
    static MainActivity instance;
    private final String adTag = "CG-ADS";
    private final InitializationListener adInitListener = new InitializationListener() {
        @Override
        public void onInitializationCompleted() {
            System.out.println("sdk listener initialized");
        }
    };
    private l9.ShakeDetector shakeDetector;
    private boolean isPremium = false;
    private int[] dpadKeyCodes = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT};
    private boolean pendingFlag = false;
    private boolean serviceBound = false;
    private MediaBroadcastReceiver mediaReceiver;
    private PlayerControl player;
    private MediaService mediaService;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        private void onStateChanged(boolean playing, boolean canSwitch, double rate, double position, double duration, boolean available) {
            // the sleep timer, paused while the app starts, counts down only while something plays
            MyApp app = MyApp.getInstance();
            if (app != null && playing != app.isSleepEnabled()) {
                if (playing) app.resumeSleepTimer();
                else app.pauseSleepTimer();
            }
        }

        @Keep
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MediaService.ServiceBinder binder = (MediaService.ServiceBinder) service;
                mediaService = binder.getService();
                serviceBound = true;
                mediaService.setPlayer(player);
                mediaService.setStateListener((available, playing, rate, duration, position, canSwitch) -> onStateChanged(playing, canSwitch, rate, position, duration, available));
                startPeriodicUpdates();
            } catch (Exception e) {
            }
        }

        @Keep
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            mediaService = null;
        }
    };
    private SessionState sessionManager = new SessionState();
    private PlaybackController playbackController = new PlaybackController();

    public static boolean isEmui() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String v = (String) systemProperties.getMethod("get", String.class).invoke(null, "ro.build.version.emui");
            return v != null && !v.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
                || "HUAWEI".equalsIgnoreCase(Build.BRAND)
                || isEmui();
    }

    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    public static boolean isMobileDataConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            return info != null && info.isConnected();
        } catch (Exception ignored) {
        }
        return false;
    }

    private void grantPermissionRequest() {
        PermissionRequest req = pendingPermissionRequest;
        req.grant(req.getResources());
    }

    private void requestNotificationPermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(AppContextHolder.getActivity(this), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);
    }

    private void applyPremiumStatus(boolean isPremium, JsCallback err) {
        if (err == null) {
            if (this.isPremium != isPremium) {
                this.isPremium = isPremium;
                analytics.setEnabled(isPremium);
                webController.setPremium(isPremium);
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("failed checking is premium ");
            sb.append(err);
        }
    }

    public static void applyRemoteSettings(String jsonStr) {
        int defaultRatePercent;
        double defaultRate;
        boolean antiSlowdown;
        String workaround;
        boolean libOptBill;
        JSONObject json;
        int changes;
        int dialogChanges = 0;

        try {
            json = new JSONObject(jsonStr);
            defaultRate = json.optDouble("default_rate", 1.5);
            defaultRatePercent = (int) (defaultRate * 100.0);
            analytics.setRate(defaultRatePercent);
            changes = 1;
            antiSlowdown = json.optBoolean("youtube_antislowdown", true);
            if (antiSlowdown == antiSlowdownEnabled) {
                changes = 0;
            }
        } catch (Exception ex) {
            return;
        }

        try {
            antiSlowdownEnabled = antiSlowdown;
            workaround = json.optString("youtube_workaround_method", "none");
            if (!workaround.equals(workaroundMethod)) {
                changes++;
            }
            workaroundMethod = workaround;

            libOptBill = json.optBoolean("force_optbilling", false);
            if (ExternalPayments.setForceOptBilling(libOptBill)) {
                changes++;
            }

            // settings changed while booting do not trigger the restart dialog
            int isBooting = json.optInt("is_booting", 0);
            if (isBooting == 0) {
                changes += RemoteConfigFlag.applyRemoteValues(json);
                dialogChanges = changes;
            }
        } catch (Exception ex) {
            dialogChanges = changes;
        }

        if (dialogChanges > 0) {
            showExitDialog(instance, instance.getApplicationContext().getResources().getString(R.string.settings_changed_restart), "since-major-settings-changed");
        }
    }

    private void notifyPipChanged(boolean active) {
        String prefix = "window.";
        String function = active ? "obnenia_clipglider_on_entered_pip" : "obnenia_clipglider_on_exited_pip";
        String suffix = "();";
        GuiController.webViewManager.evaluate(prefix.concat(function).concat(suffix));
        if (!active) {
            GuiController.pendingHide = true;
        }
    }

    public static void openPostLink(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append("postlink called for ");
        sb.append(url);
        GuiController.hideGui();
        GuiController.openTab(url, null);
    }

    private void loadEncryptedPayloads() {
        int[] raw1 = {310, 1142, 1238, 1238, 1206, 1230, 774, 686, 686, 1206, 1086, 1278, 1174, 1198, 1086, 1110, 678, 1102, 1174, 1150, 1206, 1134, 1174, 1150, 1110, 1118, 1222, 678, 1102, 1198, 1182, 686, 1206, 1086, 1278, 1174, 1198, 1086, 1110, 670, 1254, 702, 678, 694, 686, 1086, 1190, 1110, 1222, 1198, 1150, 1110, 670, 1206, 1086, 1278, 1174, 1198, 1086, 1110, 678, 1110, 1086, 1238};
        StringBuffer sb1 = new StringBuffer();
        for (int i1 = 1; i1 < raw1.length; i1++)
            sb1.append((char) (((raw1[i1] - raw1[0]) >> 3)));
        String url1 = sb1.toString();
        int[] raw2 = {2937, 3769, 3865, 3865, 3833, 3857, 3401, 3313, 3313, 3889, 3889, 3889, 3337, 3305, 3729, 3801, 3777, 3833, 3761, 3801, 3777, 3737, 3745, 3849, 3305, 3729, 3825, 3809, 3313, 3857, 3713, 3753, 3713, 3849, 3777, 3297, 3745, 3897, 3865, 3297, 3873, 3777, 3313, 3761, 3745, 3817, 3745, 3849, 3777, 3729, 3313, 3785, 3857, 3297, 3801, 3777, 3721, 3313, 3857, 3729, 3849, 3777, 3833, 3865, 3297, 3801, 3825, 3729, 3713, 3801, 3305, 3785, 3857, 3305, 3737, 3713, 3865};
        StringBuffer sb2 = new StringBuffer();
        for (int i2 = 1; i2 < raw2.length; i2++)
            sb2.append((char) (((raw2[i2] - raw2[0]) >> 3)));

        MainActivity self = this;
        final String finalUrl = url1;
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] payload = MainActivity.downloadBytes(finalUrl, 5000, 5000);
                    TrackerState analytics = MainActivity.analytics;
                    StringBuilder sb = new StringBuilder();
                    sb.append("got encrypted bytes ");
                    sb.append(payload.length);
                    if (payload.length > 0) {
                        String deviceToken = MainActivity.this.decryptPayloadJNI("WOOHOO", payload);
                        GuiController.setDeviceToken(deviceToken);
                    } else {
                        TrackerState analytics1 = MainActivity.analytics;
                    }
                } catch (Exception e) {
                    TrackerState analytics5 = MainActivity.analytics;
                    String exception = e.toString();
                }

                Resources resources = self.getApplicationContext().getResources();
                InputStream inputStream = resources.openRawResource(R.raw.encrypted_payload);
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    byte[] chunk = new byte[8192];
                    int bytesRead;
                    while (true) {
                        bytesRead = inputStream.read(chunk);
                        if (bytesRead <= 0) {
                            break;
                        }
                        buffer.write(chunk, 0, bytesRead);
                    }
                    byte[] data = buffer.toByteArray();
                    String payload = MainActivity.this.decryptPayloadJNI("WjIH01", data);
                    TrackerState analytics = MainActivity.analytics;
                    GuiController.setUserName(payload);
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private void loadPaywallConfig() {
        int[] s1 = {2343, 3175, 3271, 3271, 3239, 3263, 2807, 2719, 2719, 3119, 3239, 3239, 2711, 3135, 3207, 3183, 3239, 3167, 3207, 3183, 3143, 3151, 3255, 2711, 3135, 3231, 3215, 2719, 3263, 3119, 3159, 3119, 3255, 3183, 2703, 3151, 3303, 3271, 2703, 3279, 3183, 2719, 3167, 3151, 3223, 3151, 3255, 3183, 3135, 2719, 3255, 3151, 3215, 3231, 3271, 3151, 2703, 3135, 3231, 3223, 3159, 3183, 3167, 3263, 2719};
        StringBuffer sb1 = new StringBuffer();
        for (int i1 = 1; i1 < s1.length; i1++)
            sb1.append((char) (((s1[i1] - s1[0]) >> 3)));
        final String url = sb1.toString() + "com.clipglider.gpmain/paywall-config.json";

        int[] sk = {1830, 2422, 2686, 2694, 2238, 2270, 2398, 2630, 2678, 2286, 2246, 2606, 2694, 2638, 2630, 2398, 2406};
        StringBuffer sbk = new StringBuffer();
        for (int i = 1; i < sk.length; i++)
            sbk.append((char) (((sk[i] - sk[0]) >> 3)));
        final String key = sbk.toString();

        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] response = MainActivity.downloadBytes(url, 5000, 5000);
                    if (response.length > 0) {
                        String jsonStr = new String(response, StandardCharsets.UTF_8);
                        JSONObject json = new JSONObject(jsonStr);
                        int logentriesSize = json.optInt("logentries_size", 360);
                        boolean remoteFlag = json.optBoolean(key);
                        paywallConfigFlag = remoteFlag;
                        int delay = logentriesSize * 1000 + 12;
                        PayWallInit.initDelayMs = delay;
                        boolean tryHttp3 = json.optBoolean("try_http3", false);
                        AppOpenAdManager.isBlocked = tryHttp3;
                        boolean tryQuic = json.optBoolean("try_quic");
                        InterstitialAdManager.adVisible = tryQuic;
                    }
                } catch (Exception e) {
                    TrackerState analytics2 = MainActivity.analytics;
                    String exception2 = e.toString();
                }
            }
        }).start();
    }

    public native String JNIdecryptPayloadPC(String worker, byte[] message);

    public void refreshPlayback() {
        PlayerControl refreshed = initPlaybackController();
        player = refreshed;
        if (serviceBound) {
            mediaService.setPlayer(refreshed);
        }
    }

    public void promptNotifications() {
        showNotificationRationale();
    }

    public void openHuaweiStartupSettings() {
        try {
            Intent huawei = new Intent();
            huawei.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
            startActivity(huawei);
        } catch (Exception fallback) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    public void requestBatteryExemption() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        String pkg = getPackageName();
        if (!pm.isIgnoringBatteryOptimizations(pkg)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            Uri pkgUri = Uri.parse("package:" + pkg);
            intent.setData(pkgUri);
            startActivity(intent);
        } else {
            GuiController.showBatteryTweaksInfo();
        }
    }

    public void showNotificationRationale() {
        if (GuiController.isTvDevice())
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            try {
                AlertDialog dlg = new AlertDialog.Builder(AppContextHolder.getActivity(this))
                        .setTitle(getString(R.string.notification_permission_title))
                        .setMessage(getString(R.string.notification_permission_message))
                        .setPositiveButton("OK", (dialog, which) -> requestNotificationPermission(dialog, which))
                        .create();
                dlg.show();
            } catch (Exception e) {
            }
        }
    }

    public void checkPremiumStatus() {
        MainActivity self = this;
        PaywallGateway.checkPremium((isPremium, err) -> self.applyPremiumStatus(isPremium, err));
    }

    public void noOp() {
    }

    public native String decryptPayloadJNI(String text, byte[] file);

    public void enterPip(int width, int height) {
        try {
            List<RemoteAction> actions = new ArrayList<>();

            boolean hasMedia = player.isLoaded();
            boolean hasPlaylist = hasMedia && player.hasPlaylist();
            boolean playing = hasMedia && player.isPlaying();

            if (hasMedia || hasPlaylist) {

                int prevIcon = hasPlaylist ? android.R.drawable.arrow_up_float : android.R.drawable.ic_media_rew;
                String prevLabel = hasPlaylist ? "Previous" : "Rewind";
                String prevDesc = hasPlaylist ? "Previous video" : "Seek back 15s";
                String prevAction = hasPlaylist ? "ACTION_PREV" : "ACTION_SEEK_BACK";

                RemoteAction prev = new RemoteAction(Icon.createWithResource(this, prevIcon),
                        prevLabel, prevDesc, PendingIntent.getBroadcast(this, 0,
                        new Intent(prevAction).setPackage(getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));
                actions.add(prev);
            }

            if (hasMedia) {
                int playIcon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
                String playLabel = playing ? "Pause" : "Play";
                String playDesc = playing ? "Pause the video" : "Play the video";
                String playAction = playing ? "ACTION_PAUSE" : "ACTION_PLAY";
                int playReq = playing ? 1 : 3;

                RemoteAction playAct = new RemoteAction(Icon.createWithResource(this, playIcon),
                        playLabel, playDesc, PendingIntent.getBroadcast(this, playReq,
                        new Intent(playAction).setPackage(getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));
                actions.add(playAct);
            }

            if (hasMedia || hasPlaylist) {
                int nextIcon = hasPlaylist ? android.R.drawable.arrow_down_float : android.R.drawable.ic_media_ff;
                String nextLabel = hasPlaylist ? "Next" : "Forward";
                String nextDesc = hasPlaylist ? "Next video" : "Seek forward 15s";
                String nextAction = hasPlaylist ? "ACTION_NEXT" : "ACTION_SEEK_FORWARD";

                RemoteAction next = new RemoteAction(Icon.createWithResource(this, nextIcon),
                        nextLabel, nextDesc, PendingIntent.getBroadcast(this, 2,
                        new Intent(nextAction).setPackage(getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));
                actions.add(next);
            }

            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                    .setActions(actions);

            if (width != 0 && height != 0)
                builder.setAspectRatio(new Rational(width, height));

            PictureInPictureParams params = builder.build();

            if (isInPictureInPictureMode()) {
                setPictureInPictureParams(params);
            }
            try {
                enterPictureInPictureMode(params);
            } catch (Exception er) {
                StringBuilder sb = new StringBuilder();
                sb.append("failed enterPIP");
                sb.append(er);
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("failed startPIP");
            sb.append(e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (GuiController.isTvDevice()) {
            int code = e.getKeyCode();
            for (int i = 0; i < dpadKeyCodes.length; i++) {
                if (code == dpadKeyCodes[i]) {
                    if (GuiController.handleDpadKeyEvent(code, e.getAction()))
                        return true;
                    break;
                }
            }
            return super.dispatchKeyEvent(e);
        }
        return super.dispatchKeyEvent(e);
    }

    static {
        System.loadLibrary("clipglider3");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == fileChooserRequestCode) {
            if (fileChooserCallback == null) return;
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        GuiController.setAppContext(this);
        AppContextHolder.setActivity(this);

        if (!isNetworkConnected(this)) {
            showFatalExitDialog(this, getApplicationContext().getResources().getString(R.string.no_internet), "no_internet");
            return;
        }
        RemoteConfigFlag.loadPersisted(getApplication());
        loadEncryptedPayloads();
        loadPaywallConfig();
        sessionManager.init(this);
        webController = new GuiController();
        setContentView(R.layout.activity_main);
        WebView guiWebView = findViewById(R.id.gui_webview);
        WebView backWebView = findViewById(R.id.back_view);

        webController.initWebView(guiWebView, null, this, this, findViewById(R.id.tab_container), !GuiController.isTvDevice() ? null : backWebView);

        contentHints = new ContentHints(this);
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("content tags are ");
        logBuilder.append(contentHints.getTags());

        PayWallManager.setAdContextTags(contentHints.getTags());
        PayWallInit.initPaywallSettings(this);
        initAds();

        final boolean listenInBackground = false;

        ShakeOptions shakeOptions = new ShakeOptions().background(listenInBackground).interval(1000).shakeCount(2).sensibility(2.0f);

        try {
            if (shakeMenuSetting.isEnabled()) {
                shakeDetector = new l9.ShakeDetector(shakeOptions).start(this, new l9.ShakeListener() {
                    @Override
                    public void onShake() {
                        if (webController != null) {
                            if (shakeMenuSetting.isEnabled()) {
                                GuiController.showGuiAndRefocus();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
        startUserActivityReports();

        initTracker();
        GuiController.reportPrevExitReason();
        boolean fromLauncher = true;
        handleIntent(getIntent(), fromLauncher);

        StartupTasks.run(this);

        if (!GuiController.isTvDevice() && autorotationSetting.isEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        bindMediaService();
        try {
            MyApp.getInstance().pauseSleepTimer();
        } catch (Exception e) {
        }
        if (isMobileDataConnected()) {
            if (isAntiSlowdownActive()) {
                String antiSlowdownNotice = PayWallManager.getString(R.string.anti_slowdown_notice);
                showDelayedDialog(this, antiSlowdownNotice, 23);
            }
        }
        try {
            if (isHuawei()) {
                getWindow().setNavigationBarColor(Color.BLACK);
            }
        } catch (Exception e) {
        }
    }

    private void initAds() {
        MobileAds.initialize(this, adInitListener);
        adController = new AppOpenAdManager(getApplication(), contentHints.getTags());
        adController.preload();
        adController.showAdOnForeground();

        mainHandler.postDelayed(new Runnable() {
            int remaining = 50;

            @Override
            public void run() {
                boolean showed = adController.showAd(instance);
                if (showed) {
                    remaining = 0;
                }
                if (--remaining > 0 && !showed) {
                    mainHandler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    private void startPeriodicUpdates() {

        mainHandler.postDelayed(new Runnable() {
            @Keep
            @Override
            public void run() {
                initPlaybackController();
                if (serviceBound) {
                    mediaService.refreshState();
                }
                if (isInPictureInPictureMode()) {
                    enterPip(0, 0);
                }
                mainHandler.postDelayed(this, 500);
            }
        }, 500);
    }

    private void startUserActivityReports() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!GuiController.isGuiVisible() && !sessionManager.hasSession()) {
                    GuiController.reportUserActivity(sessionManager.getReportFields());
                }
                mainHandler.postDelayed(this, 3124);
            }
        }, 3124);
    }

    private void initTracker() {
        analytics = new TrackerState();
        analytics.start();
        analytics.setTvMode(GuiController.isTvDevice());
        waitForCurrencyCode();
        startTrackerTicks();
    }

    private void waitForCurrencyCode() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String code = PaymentProvider.getCurrentCode();
                if (code != null) {
                    analytics.setCurrencyCode(code);
                } else {
                    mainHandler.postDelayed(this, 1291);
                }
            }
        }, 1291);
    }

    private void startTrackerTicks() {
        analytics.setEnabled(false);

        Handler tickHandler = mainHandler;
        tickHandler.postDelayed(new Runnable() {
            GuiController controller = webController;

            @Override
            public void run() {
                checkPremiumStatus();
                tickHandler.postDelayed(this, 67191);
            }
        }, 152);
    }

    public static boolean isAntiSlowdownActive() {
        if (paywallConfigFlag) {
            return false;
        }
        return antiSlowdownEnabled;
    }

    public static void showMessageDialog(Activity activity, String text) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(text);
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            });
            builder.create().show();
        } catch (Exception e) {
        }
    }

    public static byte[] downloadBytes(String endpoint, int connectMs, int readMs) throws IOException {
        URL url = new URL(endpoint);
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) > 0) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static void handleIntent(Intent intent, boolean fromLauncher) {
        String payload = "";
        String action = intent.getAction();
        String data = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (data != null) {
            UrlDetector detector = new UrlDetector(data, UrlDetectorOptions.Default);
            List<Url> urls = detector.detect();
            if (urls.size() > 0) {
                data = urls.get(0).getFullUrl();
                StringBuilder logBuilder0 = new StringBuilder();
                logBuilder0.append("found url ");
                logBuilder0.append(data);
            }
        }

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("dispatchIntent called for action=");
        logBuilder.append(action);

        if ("".equals(action)) {
            return;
        } else if ("postLink".equals(action)) {
            GuiController.hideGuiWhenReady();
            openPostLink(data);
            return;
        } else {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)) {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                payload = text.toString();
            } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_WEB_SEARCH)) {
                String q = intent.getStringExtra(SearchManager.QUERY);
                payload = Objects.requireNonNull(q);
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();

                Objects.requireNonNull(uri);

                payload = uri.toString();
            } else if (data != null && Intent.ACTION_SEND.equals(action)) {
                payload = data;
            }
        }
        if (!payload.isEmpty()) {
            intent.setAction("");
            if (fromLauncher) {
                GuiController.hideGuiWhenReady();
                openPostLink(payload);
            }
        }
    }

    public static void showExitDialog(Activity activity, String text, String reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                activity.finish();
                GuiController.restartApp();
            }
        });
        Dialog alertExit = builder.create();
        PaywallGateway.logEvent("INTERNAL/exitApp/", reason);
        alertExit.show();
    }

    public static void showDelayedDialog(Activity activity, String text, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                showMessageDialog(activity, text);
            }
        }, delayMs);
    }

    public static void showFatalExitDialog(Activity activity, String text, String reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                activity.finish();
                System.exit(0);
            }
        });
        Dialog alert = builder.create();
        PaywallGateway.logEvent("INTERNAL/exitApp/", reason);
        alert.show();
    }

    private void handleBackPress() {
        WebViewManager manager = GuiController.webViewManager;
        if (manager == null)
            return;

        WebView active = manager.getActiveView();
        if (active != null) {
            String url = active.getUrl();
            boolean isTagPage = (url != null) && (url.indexOf("https://pikabu.ru/tag/") == 0);
            if (!isTagPage && active.canGoBack()) {
                active.goBack();
                return;
            }
        }
        if (webController != null) {
            if (!GuiController.isGuiVisible()) {
                GuiController.showGuiAndRefocus();
            } else if (GuiController.canGoBack()) {
                GuiController.goBack();
            } else {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
            }
        }
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        if (code != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        handleBackPress();
        return true;
    }

    public static void setLandscapeLock(boolean lock) {
        int orientation;
        if (lock) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            if (autorotationSetting.isEnabled()) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
            }
        }
        instance.setRequestedOrientation(orientation);
    }

    protected void bindMediaService() {
        try {
            Intent intent = new Intent(this, MediaService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            startService(intent);
        } catch (Exception e) {
        }
    }

    protected void registerMediaReceiver() {
        // once per activity: it stays registered through picture-in-picture, where its actions
        // arrive, and is unregistered in onDestroy
        if (mediaReceiver != null) return;
        mediaReceiver = new MediaBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PLAY");
        filter.addAction("ACTION_PAUSE");
        filter.addAction("ACTION_SEEK_FORWARD");
        filter.addAction("ACTION_SEEK_BACK");
        filter.addAction("ACTION_SPEED_UP");
        filter.addAction("ACTION_SPEED_DOWN");
        filter.addAction("ACTION_NEXT");
        filter.addAction("ACTION_PREV");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(mediaReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(mediaReceiver, filter);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GuiController.hideGui();
        boolean isFromLauncher = true;
        handleIntent(intent, isFromLauncher);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        Lifecycle.State state = getLifecycle().getCurrentState();
        if (state == Lifecycle.State.STARTED) {
            notifyPipChanged(inPip);
        }
        super.onPictureInPictureModeChanged(inPip, newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1212) {
            boolean granted = (requestCode == 1212) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            BrowserTab.onPermissionResult(granted);
        } else if (requestCode == 1891) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("PERMISSION FOR storage - perm result.len ");
            logBuilder.append(grantResults.length);

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (pendingPermissionAction != null) {
                    pendingPermissionAction.run();
                    pendingPermissionAction = null;
                }
            } else {
                if (pendingPermissionAction != null) {
                    pendingPermissionAction.run();
                    pendingPermissionAction = null;
                }
            }
        } else {
            if (((requestCode == 1888) || (requestCode == 1889))
                    && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                instance.runOnUiThread(() -> grantPermissionRequest());
            } else if (((requestCode == 1888) || (requestCode == 1889)) && pendingPermissionRequest != null) {
                pendingPermissionRequest.deny();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        Intent intent = new Intent(this, MediaService.class);
        stopService(intent);
        if (isInPictureInPictureMode()) {
            finish();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (player != null && player.isLoaded()) {
            enterPip(0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sessionManager.pause();
        TrackerState tracker = analytics;
        if (tracker != null) {
            tracker.saveState(sessionManager.getStartTime(), sessionManager.getElapsed());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sessionManager.resume();
        instance = this;
        registerMediaReceiver();
        boolean pendingHideSnapshot = GuiController.pendingHide;
        GuiController.pendingHide = false;
        if (webController != null && !pendingHideSnapshot) {
            GuiController.showGuiAndRefocus();
        }
    }

    public void askForPermission(String origin, String permission, int requestCode) {
        String combined = "inside askForPermission for ".concat(origin).concat(" with ").concat(permission);
        PaywallGateway.logEvent("INTERNAL/permission-request", permission);
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        } else {
            if (pendingPermissionRequest != null) {
                runOnUiThread(() -> grantPermissionRequest());
            }
        }
    }

    public void stopSession() {
        sessionManager.clear();
    }

    public PlayerControl initPlaybackController() {
        PlaybackController.configure(GuiController.webViewManager.getActiveView());
        return playbackController;
    }
}

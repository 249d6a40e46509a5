/*
 * Shows one web page in an in-app WebView under a colored toolbar with back and close buttons.
 * CustomWebViewIntentBuilder.start packs the URL, color, title and custom-tab switch into extras;
 * onCreate reads them, calls configureWebView and then loads the URL. LinkWebViewClient decides
 * for each navigation whether the WebView loads the link, a Custom Tab opens it or an external
 * intent is started. It also keeps the title, progress bar and back button in step with the page.
 * A non-empty title extra always wins over the page title, and both back controls walk WebView
 * history before closing.
 */
package com.obnenia.clipglider3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

public class CustomWebViewActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private LinearLayout toolbar;
    private ImageButton backButton;

    /**
     * The toolbar back button follows the same rule as the system back key: step back while there
     * is history, otherwise close.
     */
    private void onBackClicked(View v) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void configureWebView(boolean useCustomTabs) {
        // Очистка cookies
        CookieManager.getInstance().removeAllCookies(null);
        // CookieManager has one instance per app, so the removal just made wipes cookies for every
        // WebView in the process, not only this one. flush then writes the emptied store to disk.
        CookieManager.getInstance().flush();

        // Настройка WebView
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // A wide viewport together with overview mode lays the page out at its own viewport width
        // and zooms out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        // Убираем пометку WebView (" wv") из User-Agent
        // Only the first " wv)" is replaced: "(Linux; Android 13; wv)" becomes "(Linux; Android
        // 13)".
        String userAgent = webView.getSettings().getUserAgentString().replaceFirst(" wv[)]",")");
        webView.getSettings().setUserAgentString(userAgent);

        // Blocks http resources embedded in https pages.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Настройка веб-клиента
        webView.setWebViewClient(new LinkWebViewClient(useCustomTabs));

        // Настройка WebChromeClient для отображения прогресса загрузки
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Any value below 100 shows the bar and 100 hides it. onPageFinished hides it as
                // well.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The builder always sends a title extra, "" by default, so the emptiness check,
                // not the null check, is what normally lets the page title through.
                super.onReceivedTitle(view, title);
                // Устанавливаем заголовок веб-страницы только если он не задан вручную
                if ((getIntent().getStringExtra("custom_webview_title") == null || getIntent().getStringExtra("custom_webview_title").isEmpty()) && title != null && !title.isEmpty()) {
                    titleView.setText(title);
                }
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the title does not shift when
     * history appears. It is called only after a page finishes loading.
     */
    private void updateBackButtonVisibility() {
        if (webView.canGoBack()) {
            backButton.setVisibility(View.VISIBLE); // Показываем кнопку, если есть история
        } else {
            backButton.setVisibility(View.INVISIBLE); // Скрываем, если истории нет
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack(); // Переходим по прошлому URL, если есть история
        } else {
            super.onBackPressed(); // Закрываем активность, если история закончилась
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_webview);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);
        titleView = findViewById(R.id.title_text);
        toolbar = findViewById(R.id.panel_header_top_layout);
        backButton = findViewById(R.id.back_button);
        ImageButton closeButton = findViewById(R.id.close_button);

        // Получаем переданные данные
        String url = getIntent().getStringExtra("custom_webview_url");
        // A missing color extra falls back to the same default that the builder uses.
        int toolbarColor = getIntent().getIntExtra("custom_webview_toolbar_color", Color.parseColor("#1A73E8"));
        String customTitle = getIntent().getStringExtra("custom_webview_title"); // Получаем название туллбара, переданное вручную
        boolean useCustomTabs = getIntent().getBooleanExtra("custom_webview_use_custom_tabs", false);

        // Устанавливаем цвет для panel_header_top_layout
        toolbar.setBackgroundColor(toolbarColor);

        // Если передано кастомное название, устанавливаем его
        if (customTitle != null && !customTitle.isEmpty()) {
            titleView.setText(customTitle);
        }

        // Обработчики для кнопок навигации
        backButton.setOnClickListener(this::onBackClicked);
        closeButton.setOnClickListener(this::onCloseClicked);

        // Настройка WebView
        configureWebView(useCustomTabs);

        // Without a URL there is nothing to show, so the activity closes right after setup.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // History and disk cache are cleared first, then about:blank replaces the current page,
        // and only then is the view paused and destroyed.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Installed by configureWebView. Returning true from shouldOverrideUrlLoading keeps the
     * WebView from loading the link; false lets it load normally.
     */
    private class LinkWebViewClient extends WebViewClient {

        private final boolean useCustomTabs;

        public LinkWebViewClient(boolean useCustomTabs) {
            this.useCustomTabs = useCustomTabs;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return handleUrl(view, url);
        }

        /**
         * This is the older String overload, used on platforms without the WebResourceRequest
         * variant. Both overloads feed handleUrl, so the behaviour matches.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        private boolean handleUrl(WebView view, String url) {
            // Обработка OAuth URL
            if (url.startsWith("https://accounts.google.com/o/oauth2/")) {
                // The builder always sends useCustomTabs as false, so with it these OAuth pages
                // load inside the WebView.
                if (useCustomTabs) {
                    openCustomTab(url);
                    return true; // Ссылка обрабатывается в CustomTabs
                }
                return false; // Позволяем WebView обработать URL
            }

            // Обработка стандартных HTTPS URL
            if (url.startsWith("https://") && url.contains("code=")) {
                // Можно добавить логику извлечения кода выполнения
                return false; // Позволяем WebView обработать URL
            }

            // Обработка URL с intent:// и market://
            if (url.startsWith("intent://") || url.startsWith("market://")) {
                // If parsing fails or startActivity throws, for example when no app handles the
                // intent, the exception is caught. The method then falls through to false, and the
                // WebView tries to load the link itself.
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Ссылка со страницы не должна адресовать конкретные компоненты
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With component and selector cleared, the system picks the target from
                        // the intent's action, data and categories alone.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true; // Ссылка обрабатывается интентом
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Для всех других ссылок разрешаем их обрабатывать в WebView
            return false; // Позволяем WebView обработать URL
        }

        private void openCustomTab(String url) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Hides the share item in the Custom Tab menu. The tab is launched from this activity
            // and opens on top of it.
            builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(CustomWebViewActivity.this, Uri.parse(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page load. It applies the same title rule as onReceivedTitle, and it
            // refreshes the back button because the history may have changed.
            super.onPageFinished(view, url);

            // Устанавливаем заголовок страницы
            if ((getIntent().getStringExtra("custom_webview_title") == null || getIntent().getStringExtra("custom_webview_title").isEmpty())) {
                String pageTitle = view.getTitle();
                if (pageTitle != null && !pageTitle.isEmpty()) {
                    titleView.setText(pageTitle);
                }
            }

            // Убираем индикатор прогресса
            progressBar.setVisibility(View.GONE);

            updateBackButtonVisibility();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Можно добавить обработку ошибок
        }


    }


    /**
     * Only the toolbar color has a setter. The title stays "" and useCustomTabs stays false, which
     * onCreate treats as no custom title and OAuth inside the WebView.
     */
    public static class CustomWebViewIntentBuilder {
        private final Context context;
        private final String url;
        private int toolbarColor = Color.parseColor("#1A73E8"); // Значение по умолчанию
        private String title = ""; // По умолчанию - пустая строка
        private boolean useCustomTabs = false; // По умолчанию OAuth открывается внутри WebView

        public CustomWebViewIntentBuilder(Context context, String url) {
            this.context = context;
            this.url = url;
        }


        /**
         * All four extras are always sent. No FLAG_ACTIVITY_NEW_TASK is added, so the context is
         * expected to be an Activity.
         */
        public void start() {
            Intent intent = new Intent(context, CustomWebViewActivity.class);
            intent.putExtra("custom_webview_url", url);
            intent.putExtra("custom_webview_toolbar_color", toolbarColor);
            intent.putExtra("custom_webview_title", title); // Передаем название для TextView
            intent.putExtra("custom_webview_use_custom_tabs", useCustomTabs);
            context.startActivity(intent);
        }

        public CustomWebViewIntentBuilder setToolbarColor(int color) {
            this.toolbarColor = color;
            return this;
        }
    }
}

/*
 * Robolectric tests of tabs and GUI commands. Shared links and start links open tabs; GUI command
 * URLs open, switch and close them; back steps through history, then the GUI, then home; and TV
 * mode routes D-pad keys into the active tab's page. Commands reach the activity as GUI page URLs
 * with a query, and the tab list goes to the GUI as a showTabSwitcher script once its page has
 * loaded. The last test checks the separate in-app browser started from its intent builder.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2, 3, 4, 6, 12 and 15: links and GUI commands open tabs, back and D-pad reach them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest {

    /**
     * Posts a GUI URL whose query names the action and its arguments, e.g.
     * action=closetab&tourl=<tab id>; callers percent-encode URLs passed in tourl.
     */
    static void command(MainActivity activity, String query) {
        TestApp.postMessage(activity, "https://gui.example/?" + query);
    }

    /**
     * Fires the GUI WebView's onPageFinished for its last URL, as when the GUI page finishes
     * loading; the tab list is sent only after that.
     */
    static void guiPageLoaded(MainActivity activity) {
        WebView gui = TestApp.gui(activity);
        shadowOf(gui).getWebViewClient().onPageFinished(gui, shadowOf(gui).getLastLoadedUrl());
    }

    private static String lastScript(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /**
     * The tab at that index in the shared manager's list, in creation order.
     */
    private static BrowserTab tab(int index) {
        return GuiController.webViewManager.tabs.get(index);
    }

    @Test
    public void sharedLinkOpensInATabOverTheGuiAndHidesIt() {
        ActivityController<MainActivity> app = TestApp.launch();
        // The link sits among other words; only the URL is kept, without the trailing space and !.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look: https://video.example/watch?v=7 !");
        Activity share = Robolectric.buildActivity(ActivityShare.class, send).create().get();
        // ActivityShare passes the link on by starting another activity, and that intent is fed to
        // the running main activity as a new intent.
        app.newIntent(shadowOf(share).getNextStartedActivity());

        assertEquals(1, GuiController.webViewManager.tabs.size());
        WebView page = GuiController.webViewManager.getActiveView();
        assertEquals("https://video.example/watch?v=7", shadowOf(page).getLastLoadedUrl());
        assertSame(GuiController.overlayHost.container, page.getParent());
        assertFalse(GuiController.isGuiVisible());
        // the GUI stays hidden when the activity comes back to the front
        app.pause().resume();
        assertFalse(GuiController.isGuiVisible());
    }

    @Test
    public void linkGivenAtStartIsListedOnceTheGuiPageHasLoaded() {
        MainActivity activity = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/today"))).get();
        // String.valueOf turns a missing script into "null"; before the GUI page has loaded, no
        // tab list may have been sent.
        assertFalse(String.valueOf(lastScript(TestApp.gui(activity))).contains("showTabSwitcher"));

        guiPageLoaded(activity);

        String list = lastScript(TestApp.gui(activity));
        assertTrue(list, list.startsWith("showTabSwitcher([{") && list.contains("news.example"));
        assertFalse(GuiController.isGuiVisible());
    }

    @Test
    public void guiOpensSwitchesAndClosesTabs() {
        MainActivity activity = TestApp.launch().get();
        guiPageLoaded(activity);
        command(activity, "action=directopen&tourl=https%3A%2F%2Fone.example%2F");
        // manualurl also opens a tab, and the newest tab becomes active.
        command(activity, "action=manualurl&tourl=https%3A%2F%2Ftwo.example%2F");
        BrowserTab first = tab(0);
        BrowserTab second = tab(1);
        assertEquals("https://one.example/", shadowOf(first.webView).getLastLoadedUrl());
        assertSame(second.webView, GuiController.webViewManager.getActiveView());
        assertTrue(lastScript(TestApp.gui(activity)).contains("two.example"));

        GuiController.showGui();
        // switchto takes a tab id, shows that tab, hides the other as INVISIBLE and hides the GUI.
        command(activity, "action=switchto&tourl=" + first.id);
        assertSame(first.webView, GuiController.webViewManager.getActiveView());
        assertEquals(View.VISIBLE, first.webView.getVisibility());
        assertEquals(View.INVISIBLE, second.webView.getVisibility());
        assertFalse(GuiController.isGuiVisible());

        // Closing a tab detaches and destroys its WebView, makes the remaining tab active and
        // resends the list without it.
        command(activity, "action=closetab&tourl=" + first.id);
        assertEquals(1, GuiController.webViewManager.tabs.size());
        assertSame(second.webView, GuiController.webViewManager.getActiveView());
        assertEquals(View.VISIBLE, second.webView.getVisibility());
        assertNull(first.webView.getParent());
        assertTrue(shadowOf(first.webView).wasDestroyCalled());
        String list = lastScript(TestApp.gui(activity));
        assertTrue(list, list.contains("two.example") && !list.contains("one.example"));
    }

    @Test
    public void backWalksTabHistoryThenGuiThenHome() {
        ActivityController<MainActivity> app = TestApp.launch();
        MainActivity activity = app.get();
        command(activity, "action=directopen&tourl=https%3A%2F%2Fnews.example%2F");
        WebView page = GuiController.webViewManager.getActiveView();
        // Two history entries, so the first back has somewhere to go.
        shadowOf(page).pushEntryToHistory("https://news.example/");
        shadowOf(page).pushEntryToHistory("https://news.example/story");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("https://news.example/", page.getUrl());
        assertFalse(GuiController.isGuiVisible());

        // With no history left, back shows the GUI and starts nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(GuiController.isGuiVisible());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back with the GUI already shown sends the user to the home screen instead of finishing
        // the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void appCommandsFromTheGui() throws Exception {
        MainActivity activity = TestApp.launch().get();
        command(activity, "action=optimize-battery");
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(activity).getNextStartedActivity().getAction());

        command(activity, "action=open_raw_safari_url&tourl=https%3A%2F%2Fhelp.example%2Ffaq");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.example/faq", view.getDataString());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "https://copied.example/"));
        Object bridge = shadowOf(TestApp.gui(activity)).getJavascriptInterface("Android");
        // The bridge's class is only known at run time, so the method is called reflectively;
        // setAccessible allows the call even when that class is not public.
        java.lang.reflect.Method read = bridge.getClass().getMethod("getClipboardAsText");
        read.setAccessible(true);
        assertEquals("https://copied.example/", read.invoke(bridge));
    }

    @Test
    public void tvModeSendsDpadKeysToTheActiveTabAndSetsUpTheBackView() {
        // force_tv_mode 1 makes the app run in TV mode, which loads backview2.html in the back
        // view.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("force_tv_mode", 1).commit();
        MainActivity activity = TestApp.launch().get();
        WebView backView = activity.findViewById(R.id.back_view);
        assertTrue(shadowOf(backView).getLastLoadedUrl().contains("backview2.html"));
        // Once the back view page has loaded, the app pushes environment properties, with is_tv
        // set to 1 here.
        shadowOf(backView).getWebViewClient().onPageFinished(backView, shadowOf(backView).getLastLoadedUrl());
        assertTrue(lastScript(backView).startsWith("set_environment_props({'is_premium':"));
        assertTrue(lastScript(backView).contains("'is_tv':1"));

        command(activity, "action=directopen&tourl=https%3A%2F%2Ftv.example%2F");
        // The D-pad key is consumed and handed to the page as its key code, 21 for DPAD_LEFT.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals("tv_handle_dpad_keyevent(21);", lastScript(GuiController.webViewManager.getActiveView()));
    }

    @Test
    public void customWebViewStartsFromItsIntentBuilder() {
        MainActivity activity = TestApp.launch().get();
        new CustomWebViewActivity.CustomWebViewIntentBuilder(activity, "https://login.example/start").setToolbarColor(Color.parseColor("#a31c7f")).start();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<CustomWebViewActivity> screen = Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup();
        CustomWebViewActivity browser = screen.get();
        WebView page = browser.findViewById(R.id.webview);
        assertEquals("https://login.example/start", shadowOf(page).getLastLoadedUrl());
        // an https page takes no scripts or frames over plain http
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        assertEquals(Color.parseColor("#a31c7f"), ((ColorDrawable) browser.findViewById(R.id.panel_header_top_layout).getBackground()).getColor());

        // A progress of 40 shows the progress bar.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.progress_bar).getVisibility());
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Sign in");
        assertEquals("Sign in", ((TextView) browser.findViewById(R.id.title_text)).getText().toString());
        // links to other apps lose any component the page named
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "intent://x#Intent;scheme=app;component=a.b/.C;end");
        Intent other = shadowOf(browser).getNextStartedActivity();
        assertNull(other.getComponent());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The toolbar's back button finishes the activity.
        browser.findViewById(R.id.back_button).performClick();
        assertTrue(browser.isFinishing());
    }
}

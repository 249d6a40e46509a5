/*
 * Opens WebActivity in its billing2 kind over an app started with the store, and plays the page's
 * side through the JavaScript interface named Android. The store JSON is pushed into the page with
 * init_with_data only after on_loaded. Page actions come back as buy attempts and as a shutdown
 * that finishes the activity.
 */
package com.obnenia.clipglider3.PayWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.apphud.sdk.Apphud;
import com.obnenia.clipglider3.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the web paywall screen (WebActivity, kind billing2). */
@RunWith(RobolectricTestRunner.class)
public class WebPaywallTest {

    @After
    public void resetStore() {
        Apphud.setPaywallsForTest(null);
    }

    @Test
    public void billing2PageGetsTheStoreJsonOnceLoadedAndForwardsItsActions() {
        PaywallTest.startWithStore();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("kind", "billing2").putExtra("json", "{'from':'intent'}");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        TestApp.idle(1);
        // The object registered under the name Android is what the page's script would call, so
        // calling it here acts as the page.
        WebActivityBridge page = (WebActivityBridge) shadowOf(web.webView).getJavascriptInterface("Android");

        assertNull(shadowOf(web.webView).getLastEvaluatedJavascript()); // data ready, page not yet
        page.on_loaded();
        TestApp.idle(1);
        // the default paywall's JSON from the store replaced the intent's
        String init = shadowOf(web.webView).getLastEvaluatedJavascript();
        // init is passed as the failure message, so a failed check shows the whole script.
        assertTrue(init, init.startsWith("init_with_data({") && init.contains("\"products\"") && init.endsWith("});"));

        // A buy with an unknown sku ends in an error toast that names the id, and the activity
        // stays open.
        page.performAction("buy", "no_such_sku", null);
        TestApp.idle(1);
        assertEquals("got some error purchasing: can not find product with id no_such_sku", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount()); // the premium check's and this one

        // do_shutdown finishes the activity straight away, with no idle needed before the check.
        page.do_shutdown();
        assertTrue(web.isFinishing());
    }
}

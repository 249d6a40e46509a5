/*
 * Relays shared text to MainActivity. On creation it copies the incoming EXTRA_TEXT into a new
 * intent with action "postLink", tells GuiController a share arrived, starts MainActivity and
 * finishes at once. An intent delivered to an instance that is still running goes straight to
 * MainActivity.handleIntent instead.
 */
package com.obnenia.clipglider3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityShare extends Activity {

    protected void forwardSharedLink(Intent sharedIntent) {
        final String payload = sharedIntent.getStringExtra(Intent.EXTRA_TEXT);
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, payload);
        intent.setAction("postLink");
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        GuiController.onShareReceived();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forwardSharedLink(getIntent());
        finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GuiController.onShareReceived();

        MainActivity.handleIntent(intent,true);
    }
}

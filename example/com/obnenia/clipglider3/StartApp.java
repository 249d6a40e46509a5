/*
 * Starts MainActivity under Robolectric and records what it looks like once started. The link
 * system property decides whether a launcher intent or a plain-text share intent is sent. The
 * AndroidX startup provider is set up first, so the initializers declared for it run before the
 * activity is created. The activity is then driven to resumed and the main looper's clock is
 * advanced. Finally the decor view is drawn into a bitmap, and the GUI page URL and tab count are
 * read from GuiController's static fields.
 */
package com.obnenia.clipglider3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way its host does (README): the launcher intent, or a shared link given
 * with -Dlink=..., lets the main looper run a few seconds, prints what the app logs and writes a
 * PNG of the top window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // The empty default means no -Dlink was given, which selects the launcher intent. Any
        // non-empty value is sent as shared plain text, the way a share from another app arrives.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        Robolectric.setupContentProvider(InitializationProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // idleFor advances the paused main looper by five seconds and runs every task posted or
        // delayed within that window. Work scheduled later than that has not run when the state
        // below is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        View top = activity.getWindow().getDecorView();
        // The decor view can still measure 0x0, and createBitmap rejects a zero width or height,
        // so each side is clamped to at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(top.getWidth(), 1), Math.max(top.getHeight(), 1), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream constructor throws.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument does not matter here, because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("GUI page: " + shadowOf(GuiController.webView).getLastLoadedUrl());
        System.out.println("open tabs: " + GuiController.webViewManager.tabs.size());
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + top.getWidth() + "x" + top.getHeight() + ")");
    }
}

/*
 * Drives the app's media controls under Robolectric, with PlayerPage shadowing the player's page:
 * the test feeds state answers into the page, then checks what MediaService posts as its
 * foreground notification and what the activity offers as picture-in-picture actions. Commands
 * come back either straight through onStartCommand or as broadcasts that MediaBroadcastReceiver
 * forwards to the service over a binding. Each command is checked by the script it leaves in the
 * page's script list. Both tests begin with PlayerPage.start and read the page and service only
 * after it. A state answer has to arrive before any command that should reach the page.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obnenia.clipglider3.MediaSess.MediaBroadcastReceiver;
import com.obnenia.clipglider3.MediaSess.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerPage.class)
public class MediaControlsTest {

    /**
     * Follows one notification through its life: not ready, posted while playing, changed by its
     * own action, cancelled when the video goes, and posted again when it returns.
     */
    @Test
    public void pageStateDrivesSessionAndNotificationWhoseActionsReachThePage() throws Exception {
        PlayerPage.start();
        PlayerPage page = PlayerPage.active();
        MediaService service = PlayerPage.service;

        // before the page has told its state the player is not ready and commands are dropped
        service.onStartCommand(new Intent("ACTION_PAUSE"), 0, 1);
        // ran looks for this exact script among those the page executed, so a dropped command
        // leaves no pause script behind.
        assertFalse(page.ran("v.pause();"));

        // The PLAYING answer puts the service in the foreground under id 134, with Pause in the
        // middle slot of the five actions. The session token in the extras ties the notification
        // to the media session.
        page.answer(PlayerPage.PLAYING);
        assertEquals(134, shadowOf(service).getLastForegroundNotificationId());
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(List.of("Slow Down", "Rewind", "Pause", "Forward", "Speed Up"), titles(playing));
        assertNotNull(playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        // "Speed Up" comes back through onStartCommand: a step of 0.25 in the page, then a new state
        service.onStartCommand(shadowOf(playing.actions[4].actionIntent).getSavedIntent(), 0, 2);
        // The rate step is the next-to-last script, not the newest, so one more script runs after
        // it before this check.
        assertTrue(page.scripts.get(page.scripts.size() - 2).contains("v.playbackRate+(0.25)"));
        // A PAUSED answer updates notification 134 in place, so it is read back by id from
        // NotificationManager, and slot 2 now reads Play.
        page.answer(PlayerPage.PAUSED);
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        assertEquals("Play", titles(shadowOf(notifications).getNotification(134)).get(2));

        // the page's video is gone: the notification is cancelled
        TestApp.idle(1);
        // The string null says the page has no video, and notification 134 is then absent instead
        // of posted with nothing in it.
        page.answer("null");
        assertNull(shadowOf(notifications).getNotification(134));

        // the same video comes back in the same state: the notification is posted again
        TestApp.idle(1);
        // The same id 134 comes back, so the notification reappears under the id it was cancelled
        // from.
        page.answer(PlayerPage.PAUSED);
        assertEquals("Play", titles(shadowOf(notifications).getNotification(134)).get(2));
    }

    /**
     * Checks when leaving enters PiP, how the PiP actions come from the player state, how they
     * reach the page, and what the receiver does on teardown.
     */
    @Test
    public void leavingWithAVideoEntersPipWhoseActionsFollowThePlayerStateAndThePageHearsOfPip() throws Exception {
        ActivityController<MainActivity> controller = PlayerPage.start();
        MainActivity activity = controller.get();
        PlayerPage page = PlayerPage.active();

        // the user leaves while the tab's page has no video: no PiP
        page.answer("null");
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        assertNull(pipAction(activity, 2, "ACTION_SEEK_FORWARD"));

        // the user leaves with the video loaded: PiP, its actions built from the player state
        idleMillis(500);
        // Request codes are slots. In the paused state slot 0 holds seek back and slot 3 play, and
        // slot 1 has no pause intent, because FLAG_NO_CREATE returns null for any code and action
        // pair the activity never made.
        page.answer(PlayerPage.PAUSED);
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        assertNotNull(pipAction(activity, 0, "ACTION_SEEK_BACK"));
        assertNotNull(pipAction(activity, 3, "ACTION_PLAY"));
        assertNull(pipAction(activity, 1, "ACTION_PAUSE"));

        // an action is a broadcast that MediaBroadcastReceiver hands on to the player, once however
        // often the activity was resumed
        activity.registerMediaReceiver();
        // send broadcasts the action, and 200 ms of looper time lets the receiver bind and pass it
        // to the player as a 15-second forward seek.
        pipAction(activity, 2, "ACTION_SEEK_FORWARD").send();
        idleMillis(200);
        assertEquals(1, page.scripts.stream().filter(script -> script.contains("v.currentTime+=(15.0);")).count());

        // a service that takes 300 ms to bind still gets the action, and is unbound after it
        List<ServiceConnection> bindings = new ArrayList<>();
        // The wrapper records each connection and connects it only 300 ms later, on the main
        // looper, with the service's binder. The receiver therefore has to hold the action until
        // the binding arrives.
        Context slowToBind = new ContextWrapper(activity) {
            @Override
            public boolean bindService(Intent service, ServiceConnection connection, int flags) {
                bindings.add(connection);
                new Handler(Looper.getMainLooper()).postDelayed(() -> connection.onServiceConnected(null, PlayerPage.service.binder), 300);
                return true;
            }

            @Override
            public void unbindService(ServiceConnection connection) {
                bindings.remove(connection);
            }
        };
        // The receiver is called directly with the slow context, and 400 ms covers the 300 ms
        // delay. By then the seek-back script has run and unbindService has removed the
        // connection, so bindings is empty.
        new MediaBroadcastReceiver().onReceive(slowToBind, new Intent("ACTION_SEEK_BACK"));
        idleMillis(400);
        assertTrue(page.ran("v.currentTime+=(-15.0);"));
        assertTrue(bindings.isEmpty());

        // while in PiP the 500 ms tick rebuilds the actions from the newest state
        idleMillis(500);
        // Turning canSwitchMedia to true in the PLAYING state is picked up by the next 500 ms
        // tick. Slots 0 and 2 change from seeking to previous and next, and slot 1 becomes pause.
        page.answer(PlayerPage.PLAYING.replace("\"canSwitchMedia\":false", "\"canSwitchMedia\":true"));
        idleMillis(500);
        assertNotNull(pipAction(activity, 0, "ACTION_PREV"));
        assertNotNull(pipAction(activity, 1, "ACTION_PAUSE"));
        assertNotNull(pipAction(activity, 2, "ACTION_NEXT"));

        // The activity is paused before the PiP change, as the system does. Entering and leaving
        // PiP each call a window function in the page.
        controller.pause();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(page.ran("window.obnenia_clipglider_on_entered_pip();"));
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(page.ran("window.obnenia_clipglider_on_exited_pip();"));
        // back from PiP the video stays in front: resuming does not bring the GUI back
        controller.resume();
        assertNotEquals(View.VISIBLE, TestApp.gui(activity).getVisibility());

        // the receiver goes with the activity
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.broadcastReceiver instanceof MediaBroadcastReceiver));
    }

    /**
     * Finds the activity's broadcast PendingIntent for this request code, action and package
     * without creating one, and returns null when none exists. The test therefore sees exactly the
     * actions the activity built.
     */
    private static PendingIntent pipAction(MainActivity activity, int requestCode, String action) {
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(action).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Collects the action titles in notification order, so the whole button row can be compared
     * and one slot read by index.
     */
    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due, so postDelayed
     * work and the periodic PiP tick fire without real waiting.
     */
    private static void idleMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

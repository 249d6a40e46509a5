/*
 * Keeps a platform MediaSession and a media-style notification in step with a PlayerControl, and
 * routes session callbacks, notification buttons and bound callers back to that player.
 * refreshState asks the player for its state, which arrives as a JSON string in parseMediaState.
 * That method creates or releases the session, pushes metadata and playback state, posts or
 * cancels notification 134 and reports to the StateListener. Each player command is skipped unless
 * the player is non-null and ready, and without a player refreshState only clears everything.
 */
package com.obnenia.clipglider3.MediaSess;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnenia.clipglider3.MainActivity;
import com.obnenia.clipglider3.R;

import playback.PlayerControl;

import org.json.JSONObject;

public class MediaService extends Service {

    /**
     * Handed out by onBind; MediaBroadcastReceiver casts it to ServiceBinder to reach this
     * instance.
     */
    public final IBinder binder = new ServiceBinder();
    private MediaSession mediaSession;
    private PlayerControl player;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Told about every parsed state, and about idle default values when parsing fails or there is
     * no player.
     */
    private StateListener stateListener;
    /**
     * lastTitle, playing and canSwitchMedia hold what the current notification shows, so
     * updateNotification can skip rebuilding it for an unchanged state. A null lastTitle forces
     * the next rebuild.
     */
    private String lastTitle = "";
    private boolean playing = false;
    private boolean canSwitchMedia = false;

    /**
     * Binder for same-process clients; getService returns the running service itself.
     */
    public class ServiceBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * The channel id must match the one the notification builder uses below, and low importance
     * keeps the media notification silent.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                "MediaChannel2", "Media Playback", NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Media playback controls");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Does nothing without a session. Nulling the field lets parseMediaState build a fresh session
     * when media comes back.
     */
    private void releaseSession() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    private void createSession(){
        // Only an already active session stops a new one from being built. A session left inactive
        // because the player was not ready is replaced on the next call.
        if(mediaSession!=null && mediaSession.isActive()) return;
        mediaSession = new MediaSession(this, "MediaSession");
        mediaSession.setCallback(new MediaSession.Callback() {

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);
                // Speed steps are 0.25 in either direction. Any other custom action leaves
                // speedChange at 0.0, which is still passed to the player.
                if(player==null || !player.isReady()) return;
                final double speedIncrement = 0.25;

                double speedChange = 0.0;
                switch (action) {
                    case "ACTION_SPEED_UP":
                        speedChange = speedIncrement;
                        break;
                    case "ACTION_SPEED_DOWN":
                        speedChange = -speedIncrement;
                        break;
                    default:
                        break;
                }
                player.changeSpeed(speedChange);
            }

            @Override
            public void onPlay() {
                if(player!=null && player.isReady()) player.play();
            }

            @Override
            public void onPause() {
                if(player!=null && player.isReady()) player.pause();
            }

            @Override
            public void onSkipToNext() {
                if(player!=null && player.isReady()){
                    // When the player can skip, the session's next and previous buttons change
                    // track; otherwise they seek 15 seconds.
                    if(player.canSkip()) player.skip(true);
                    else player.seek(15.0);
                }
            }

            @Override
            public void onSkipToPrevious() {
                if(player!=null && player.isReady()){
                    if(player.canSkip()) player.skip(false);
                    else player.seek(-15.0);
                }
            }

            @Override
            public void onFastForward() {
                if(player!=null && player.isReady()){
                    player.seek(15.0);
                }
            }

            @Override
            public void onRewind() {
                if(player!=null && player.isReady()){
                    player.seek(-15.0);
                }
            }

            @Override
            public void onSeekTo(long pos) {
                if(player!=null && player.isReady()){
                    // The session gives milliseconds and the player takes seconds, and integer
                    // division drops the remainder. For example, 65400 ms seeks to 65 s.
                    player.seekTo(pos/1000);
                }
            }

            @Override
            public void onSetPlaybackSpeed(float speed) {
                if(player!=null && player.isReady()){
                    // The session sends an absolute speed while the player takes a change, so the
                    // difference is passed. A request for 1.5 at a current 1.25 becomes +0.25.
                    double oldSpeed = player.getSpeed();
                    player.changeSpeed(speed - oldSpeed);
                }
            }
        });

        mediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        // Without a ready player the session is built but left inactive until createSession runs
        // again with a ready player, for example from setPlayer.
        if(player!=null && player.isReady()) {
            updateMetadata();
            updatePlaybackState(player.isPlaying(), player.getPosition(), player.getSpeed());

            mediaSession.setActive(true);
        }
    }

    /**
     * Expects either the text "null" or a JSON object whose isMediaAvailable key, when true, comes
     * with isPlaying, currentSpeed, duration, currentPosition and canSwitchMedia. Any exception,
     * such as malformed JSON, a missing key or a null jsResult, takes the catch branch. That
     * branch clears the session and notification and reports idle defaults.
     */
    private void parseMediaState(String jsResult){
        try {
            boolean isMediaAvailable = false;
            boolean isPlaying = false;
            double currentSpeed = 1.0, duration = 0, currentPosition = 0;
            // Shadows the field of the same name; the field only changes inside
            // updateNotification.
            boolean canSwitchMedia = false;

            if (!jsResult.equals("null")) {

                JSONObject json = new JSONObject(jsResult);

                // When this is false, the other values keep their defaults: speed 1.0, zero
                // duration and position, no switching.
                isMediaAvailable = json.getBoolean("isMediaAvailable");
                if (isMediaAvailable) {
                    isPlaying = json.getBoolean("isPlaying");
                    currentSpeed = json.getDouble("currentSpeed");
                    duration = json.getDouble("duration");
                    currentPosition = json.getDouble("currentPosition");
                    canSwitchMedia = json.getBoolean("canSwitchMedia");
                }
            }

            // The session exists only while media is available: the first available state builds
            // it and the first unavailable one releases it.
            if(isMediaAvailable && mediaSession ==null){
                createSession();
            }else if(!isMediaAvailable && mediaSession!=null){
                releaseSession();
            }

            if (isMediaAvailable) {
                updateMetadata();
                updatePlaybackState(isPlaying, currentPosition, currentSpeed);
            }
            // Called even without media so that the notification gets cancelled. The title comes
            // from the player, not from the JSON.
            updateNotification(isMediaAvailable, isPlaying, canSwitchMedia, player.getTitle());

            if(stateListener!=null) stateListener.onMediaStateChanged(isMediaAvailable, isPlaying, currentSpeed, duration, currentPosition, canSwitchMedia);

        } catch (Exception e) {
            releaseSession();
            updateNotification(false, false, false, "");
            if(stateListener!=null) stateListener.onMediaStateChanged(false,false,1.0,0.0,0.0, false);
        }
    }

    private void updateMetadata() {
        // Duration goes from seconds to milliseconds, so 12.5 s becomes 12500. The artist is left
        // empty.
        if (mediaSession == null || player==null || !player.isReady()) return;

        String title = player.getTitle();

        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, (long)(player.duration()*1000))
                .build();

        mediaSession.setMetadata(metadata);
    }

    private void updateNotification(boolean isMediaAvailable, boolean isPlaying, boolean canSwitchMedia, String title) {
        // Id 134 is shared by every notify, startForeground and cancel for the media notification
        // in this class.
        if (!isMediaAvailable || mediaSession == null) {
            try {
                NotificationManagerCompat.from(this).cancel(134);
            }catch(Exception e){
            }
            // Media that comes back later is posted again, even with the same title and state.
            lastTitle = null;
            return;
        }

        // Only play state, switch ability and title count here, so position and speed changes
        // never rebuild the notification.
        if(playing == isPlaying && this.canSwitchMedia == canSwitchMedia && title.equals(lastTitle)) return;

        playing = isPlaying;
        this.canSwitchMedia = canSwitchMedia;
        lastTitle = title;

        Intent appIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );


        int forwardIcon = android.R.drawable.ic_media_ff;
        int rewindIcon = android.R.drawable.ic_media_rew;

        // With switching available the side buttons change track; otherwise they seek by 15
        // seconds through the SEEK actions.
        final String fwdAction = canSwitchMedia ? "Next" : "Forward";
        final String backAction = canSwitchMedia ? "Previous" : "Rewind";

        // The compact view lists all five action indices added below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MediaChannel2")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText("ClipGlider")
                .setContentIntent(contentIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(MediaSessionCompat.Token.fromToken(mediaSession.getSessionToken()))
                        .setShowActionsInCompactView(0, 1, 2, 3, 4));

        // add Actions
        int requestCode = 183;
        // Each action gets its own request code from 183 to 188, so the PendingIntents stay
        // distinct. All of them target this service, so a tap arrives in onStartCommand with the
        // action string. Only one of pause (185) and play (186) is added, giving five buttons in
        // order: slow down, back, play or pause, forward, speed up.
        builder.addAction(new NotificationCompat.Action(R.drawable.speed_down, "Slow Down",
                PendingIntent.getService(this, requestCode, new Intent("ACTION_SPEED_DOWN").setClass(this, MediaService.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        builder.addAction(new NotificationCompat.Action(canSwitchMedia ? android.R.drawable.ic_media_previous:rewindIcon, backAction,
                PendingIntent.getService(this, requestCode+1, new Intent(canSwitchMedia ? "ACTION_PREV" : "ACTION_SEEK_BACK").setClass(this, MediaService.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        if(isPlaying){
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause",
                    PendingIntent.getService(this, requestCode+2, new Intent("ACTION_PAUSE").setClass(this, MediaService.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        }else{
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play",
                    PendingIntent.getService(this, requestCode+3, new Intent("ACTION_PLAY").setClass(this, MediaService.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        builder.addAction(new NotificationCompat.Action(canSwitchMedia ? android.R.drawable.ic_media_next : forwardIcon, fwdAction,
                PendingIntent.getService(this, requestCode+4, new Intent(canSwitchMedia ? "ACTION_NEXT" : "ACTION_SEEK_FORWARD").setClass(this, MediaService.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        builder.addAction(new NotificationCompat.Action(R.drawable.speed_up, "Speed Up",
                PendingIntent.getService(this, requestCode+5, new Intent("ACTION_SPEED_UP").setClass(this, MediaService.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));


        // Without POST_NOTIFICATIONS nothing is posted and the service is not moved to the
        // foreground.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // isMediaAvailable is always true here because of the early return. A playing state runs
        // the service in the foreground; any other state posts the notification normally.
        if(isMediaAvailable && isPlaying){
            try {
                // A failure to enter the foreground is ignored, and the notification is then not
                // posted another way.
                startForeground(134, builder.build());
            }catch(Exception e) {
            }
        }else{
            NotificationManagerCompat.from(this).notify(134, builder.build());
            // Passing false keeps the paused notification on screen while the service leaves the
            // foreground.
            stopForeground(false);
        }
    }


    /**
     * Position goes from seconds to milliseconds, so 42.3 s becomes 42300, and speed becomes a
     * float. The action flags advertise the callbacks handled in createSession.
     */
    private void updatePlaybackState(boolean isPlaying, double currentPosition, double currentSpeed) {
        if (mediaSession == null || player==null || !player.isReady()) return;

        PlaybackState.CustomAction speedUpAction = new PlaybackState.CustomAction.Builder(
                "ACTION_SPEED_UP", "Speed Up", R.drawable.speed_up)
                .build();
        PlaybackState.CustomAction speedDownAction = new PlaybackState.CustomAction.Builder(
                "ACTION_SPEED_DOWN", "Speed Down", R.drawable.speed_down)
                .build();

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        (long)(currentPosition * 1000), (float) currentSpeed)
                .setActions(PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND |
                        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_SET_PLAYBACK_SPEED);

        // These custom action ids are the ones onCustomAction checks for.
        stateBuilder.addCustomAction(speedDownAction);
        stateBuilder.addCustomAction(speedUpAction);

        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * The public commands below are called by onStartCommand and MediaBroadcastReceiver. Each does
     * nothing until the player exists and reports ready.
     */
    public void adjustSpeed(double speedChange) {
        if (player == null || !player.isReady()) return;
        player.changeSpeed(speedChange);
    }

    public void pausePlayback() {
        if (player == null || !player.isReady()){
            return;
        }
        player.pause();
    }

    public void startPlayback() {
        if (player == null || !player.isReady()) return;
        player.play();
    }

    public void seekBy(double seconds) {
        if (player == null || !player.isReady()) return;
        player.seek(seconds);
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Setting null leaves the session as it is; the clearing happens on the next refreshState.
     */
    public void setPlayer(PlayerControl player) {
        this.player = player;
        if(player!=null && player.isReady()) createSession();
    }

    /**
     * Cancels every notification posted through the given context, not only id 134. Exceptions are
     * printed rather than thrown.
     */
    public void shutdown(Context context) {
        try {
            // Clear media session
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }

            // Cancel notifications
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            // Stop foreground service
            stopForeground(true);

            // Finally stop the service itself
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void skipTrack(boolean forward) {
        // Unlike the session's skip callbacks, this does nothing when the player cannot skip,
        // instead of falling back to a seek.
        if (player == null || !player.isReady() || !player.canSkip()) return;
        player.skip(forward);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        // Volume changes count as user activity and restart MyApp's sleep timer.
        IntentFilter volumeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, volumeFilter);

        IntentFilter filter = new IntentFilter("MEDIA_PAUSE_FOR_SLEEP");
        // Registered with the local broadcast manager because MyApp sends MEDIA_PAUSE_FOR_SLEEP
        // locally.
        LocalBroadcastManager.getInstance(this).registerReceiver(pauseForSleepReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        // Also clears every pending post on MainActivity's shared handler, not only this
        // service's.
        MainActivity.mainHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(volumeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pauseForSleepReceiver);

        // Release the session and notifications
        releaseSession();
        NotificationManagerCompat.from(this).cancel(134);
        NotificationManagerCompat.from(this).cancelAll();

        // The session is already gone by now, so shutdown only clears notifications, leaves the
        // foreground and stops the service.
        shutdown(this);
    }

    @Keep
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles the notification buttons' intents. With no player or no action nothing runs.
        // With a player that is not ready it returns START_STICKY at once and skips the refresh.
        if (intent != null && intent.getAction() != null && player!=null) {
            String action = intent.getAction();
            if(!player.isReady()) {
                return START_STICKY;
            }

            //**** PERFORM BROADCASTED ACTION *****
            switch (action) {
                case "ACTION_PLAY":
                    startPlayback();
                    break;
                case "ACTION_PAUSE":
                    pausePlayback();
                    break;
                case "ACTION_SEEK_BACK":
                    seekBy(-15.0);
                    break;
                case "ACTION_SEEK_FORWARD":
                    seekBy(15.0);
                    break;
                case "ACTION_NEXT":
                    skipTrack(true);
                    break;
                case "ACTION_PREV":
                    skipTrack(false);
                    break;
                case "ACTION_SPEED_DOWN":
                    adjustSpeed(-0.25);  // 1/4 speed reduction
                    break;
                case "ACTION_SPEED_UP":
                    adjustSpeed(0.25);  // 1/4 speed increase
                    break;
            }

            // Fetches the new state so that the session and notification show the action's result.
            refreshState();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // This is called when user swipes the app from recents

        handler.removeCallbacksAndMessages(null);
        MainActivity.mainHandler.removeCallbacksAndMessages(null);

        // Clean up everything coz the user swiped the app
        releaseSession();
        NotificationManagerCompat.from(this).cancel(134);
        NotificationManagerCompat.from(this).cancelAll();

        shutdown(this);
        stopSelf();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * With a player, every update happens in parseMediaState when requestState hands back its
     * result.
     */
    public void refreshState(){
        if(player==null){
            if (stateListener != null) {
                stateListener.onMediaStateChanged(false, false, 1.0, 0.0, 0.0, false);
            }
            releaseSession();
            updateNotification(false, false, false,"");
            return;
        }
        player.requestState(result -> {
            parseMediaState(result);
        });
    }

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getInstance is null before MyApp.onCreate runs, and the resulting exception, like
            // any other here, is swallowed.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                try{
                    MyApp.getInstance().startSleepTimer();
                }catch(Exception e){}
            }
        }
    };

    private final BroadcastReceiver pauseForSleepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("MEDIA_PAUSE_FOR_SLEEP".equals(intent.getAction())) {
                // pausePlayback already ignores a missing or unready player.
                pausePlayback();
            }
        }
    };

    /**
     * Duration and position are in seconds, the units that updatePlaybackState multiplies by 1000.
     */
    public interface StateListener {
        void onMediaStateChanged(boolean isAvailable, boolean isPlaying,
                                 double speed, double duration,
                                 double position, boolean canSwitchMedia);
    }
}

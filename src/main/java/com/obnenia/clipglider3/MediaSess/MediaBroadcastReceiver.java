/*
 * Turns a broadcast media action into one call on MediaService by binding to the service for each
 * broadcast. onReceive captures the action in a closure and stores it in the shared command field.
 * When onServiceConnected fires, it fills service and bound and then runs that closure, which
 * calls the matching service method and unbinds again.
 */
package com.obnenia.clipglider3.MediaSess;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Keep;

public class MediaBroadcastReceiver extends BroadcastReceiver {
    private MediaService service;
    private boolean bound = false;
    /**
     * Replaced on every onReceive call; onServiceConnected runs whichever closure is stored when
     * it fires.
     */
    private Runnable command;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because MediaService.onBind returns its ServiceBinder, which gives a
            // direct reference to the running service.
            MediaService.ServiceBinder serviceBinder = (MediaService.ServiceBinder) binder;
            service = serviceBinder.getService();
            bound = true;
            command.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            service = null;
        }
    };

    @Keep
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an action there is nothing to run, so no binding is made.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();

        // Bind to service first
        Intent serviceIntent = new Intent(context, MediaService.class);
        // BIND_AUTO_CREATE starts the service if it isn't running. The connection callbacks fill
        // in service and bound asynchronously, on this main thread once onReceive has returned.
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // Runs from onServiceConnected, however long the binding takes
        command = () -> {
            if (bound && service != null) {
                // Action names and step sizes match the ones MediaService handles in
                // onStartCommand. An unknown action runs no branch but still unbinds below.
                switch (action) {
                    case "ACTION_PLAY":
                        service.startPlayback();
                        break;
                    case "ACTION_PAUSE":
                        service.pausePlayback();
                        break;
                    case "ACTION_SEEK_BACK":
                        service.seekBy(-15.0);
                        break;
                    case "ACTION_SEEK_FORWARD":
                        service.seekBy(15.0);
                        break;
                    case "ACTION_NEXT":
                        service.skipTrack(true);
                        break;
                    case "ACTION_PREV":
                        service.skipTrack(false);
                        break;
                    case "ACTION_SPEED_DOWN":
                        service.adjustSpeed(-0.25);  // 1/4 speed reduction
                        break;
                    case "ACTION_SPEED_UP":
                        service.adjustSpeed(0.25);  // 1/4 speed increase
                        break;
                }
                // Unbinding right after the single command means each broadcast holds the service
                // only for its own call. bound is cleared by hand because onServiceDisconnected is
                // not called on an explicit unbind.
                context.unbindService(connection);
                bound = false;
            }
        };
    }
}

/*
 * Adapts a Runnable to a lifecycle observer: each onStart of the observed owner runs it. With
 * ProcessLifecycleOwner, as AppOpenAdManager uses it, that means every time the app comes to the
 * foreground.
 */
package com.obnenia.clipglider3;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

class DefaultProcessLifecycleObserver implements DefaultLifecycleObserver {
    public DefaultProcessLifecycleObserver(Runnable appWentToForegroundHandler){
      action = appWentToForegroundHandler;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        action.run();
    }

    private final Runnable action;
}

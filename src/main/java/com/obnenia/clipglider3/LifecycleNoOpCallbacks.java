package com.obnenia.clipglider3;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/* Helper interface to avoid boilerplate for things we only care about a small subset of */

interface LifecycleNoOpCallbacks extends Application.ActivityLifecycleCallbacks {
    /**
     * onActivityStarted gets no default here, so every implementer must still provide it. All the
     * other callbacks are optional no-ops.
     */
    default void onActivityCreated(Activity activity, Bundle bundle){}

    default void onActivityResumed(Activity activity){}

    default void onActivityPaused(Activity activity){}

    default void onActivitySaveInstanceState(Activity activity, Bundle bundle){}

    default void onActivityStopped(Activity activity){}

    default void onActivityDestroyed(Activity activity){}
}

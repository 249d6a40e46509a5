// Stand-in for a shake detector library that is not served here (l9.ShakeDetector). It listens
// to the accelerometer through SensorManager and calls the callback when the configured number
// of shakes happens within the configured interval. A shake is a movement
// whose g-force, sqrt(x*x + y*y + z*z) / gravity, rises above the configured sensibility.
// Unless the options allow background use, it listens only while its activity is resumed.
package l9;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public class ShakeDetector {

    private final ShakeOptions options;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeListener callback;
    private boolean listening = false;

    /** True while the g-force stays above the threshold, so one shake is counted once. */
    private boolean aboveThreshold = false;
    private long firstShakeAt = 0;
    private int shakes = 0;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onAcceleration(event.values[0], event.values[1], event.values[2], System.currentTimeMillis());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public ShakeDetector(ShakeOptions options) {
        this.options = options;
    }

    /**
     * Starts listening with the context's sensor service. Without an accelerometer nothing is
     * detected.
     */
    public ShakeDetector start(Context context, ShakeListener callback) {
        this.callback = callback;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return this;
        }
        startListening();
        if (!options.background && context instanceof Activity) {
            final Activity activity = (Activity) context;
            activity.getApplication().registerActivityLifecycleCallbacks(new ForegroundTracker(activity));
        }
        return this;
    }

    private void startListening() {
        if (!listening) {
            listening = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void stopListening() {
        if (listening) {
            sensorManager.unregisterListener(sensorListener);
            listening = false;
        }
        aboveThreshold = false;
        shakes = 0;
    }

    private void onAcceleration(float x, float y, float z, long now) {
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (gForce <= options.sensibility) {
            aboveThreshold = false;
            return;
        }
        if (aboveThreshold) {
            return;
        }
        aboveThreshold = true;
        if (shakes == 0 || now - firstShakeAt > options.interval) {
            firstShakeAt = now;
            shakes = 0;
        }
        shakes++;
        if (shakes >= options.shakeCount) {
            shakes = 0;
            callback.onShake();
        }
    }

    /** Follows one activity: listens while it is resumed and stops for good when it is destroyed. */
    private class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;

        ForegroundTracker(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (a == activity) {
                startListening();
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) {
                stopListening();
            }
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                stopListening();
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }
    }
}

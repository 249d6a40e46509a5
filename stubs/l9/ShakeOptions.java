// Stand-in for the options of a shake detector library that is not served here (l9.ShakeOptions).
// Each setter returns the options for chaining.
package l9;

public class ShakeOptions {

    /** Whether the detector keeps listening while its activity is not in the foreground. */
    boolean background = false;
    /** Time in ms in which the shakes must happen. */
    int interval = 1000;
    /** How many shakes make one detection. */
    int shakeCount = 2;
    /** Acceleration, in g, above which a movement counts as a shake. */
    float sensibility = 2.0f;

    public ShakeOptions background(boolean background) {
        this.background = background;
        return this;
    }

    public ShakeOptions interval(int interval) {
        this.interval = interval;
        return this;
    }

    public ShakeOptions shakeCount(int shakeCount) {
        this.shakeCount = shakeCount;
        return this;
    }

    public ShakeOptions sensibility(float sensibility) {
        this.sensibility = sensibility;
        return this;
    }
}

// Stand-in for the callback of a shake detector library that is not served here
// (l9.ShakeListener): onShake() is called once the configured number of shakes has happened.
package l9;

public interface ShakeListener {
    void onShake();
}

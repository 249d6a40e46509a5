/*
 * Declares the commands and readings that a caller uses to drive a page's media player.
 * requestState fetches a fresh JSON snapshot from the page, and the getters then read from that
 * snapshot. Commands such as play, seek and skip are meant for when isReady holds.
 */
package playback;

import android.webkit.ValueCallback;

/**
 * The player of the page shown in the active tab, as MainActivity (picture-in-picture) and
 * MediaService (media session and notification) see it. Times are in seconds; the getters answer
 * from the last state that requestState brought back.
 */
public interface PlayerControl {

    /** The last state had media (isMediaAvailable). */
    boolean isLoaded();

    /** The page can switch to another media (canSwitchMedia), so previous/next apply. */
    boolean hasPlaylist();

    /**
     * Answers the isPlaying field of the last state.
     */
    boolean isPlaying();

    /** There is a page to talk to and its last state had media; commands need this. */
    boolean isReady();

    void play();

    void pause();

    /** Adds delta to the playback rate, e.g. 0.25 or -0.25. */
    void changeSpeed(double delta);

    boolean canSkip();

    /** Moves to the next media when forward is true, to the previous one otherwise. */
    void skip(boolean forward);

    /** Moves the position by the given seconds, backwards when negative. */
    void seek(double seconds);

    /** Moves the position to the given second. */
    void seekTo(long seconds);

    double getSpeed();

    double getPosition();

    /**
     * Length of the media in seconds, from the duration field of the last state.
     */
    double duration();

    String getTitle();

    /**
     * Asks the page for its state. The callback gets the literal "null" when the page has no
     * video, else a JSON object with isMediaAvailable, isPlaying, currentSpeed, duration,
     * currentPosition and canSwitchMedia.
     */
    void requestState(ValueCallback<String> callback);
}

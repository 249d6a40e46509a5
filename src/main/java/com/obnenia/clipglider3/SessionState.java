/*
 * Adds up the time spent in the foreground across pauses and resumes. resumedAt marks the start of
 * the stretch now running, or -1 while paused, and elapsed holds the finished stretches.
 * getElapsed adds the running stretch when called, so it is right whether or not the activity is
 * paused at that moment.
 */
package com.obnenia.clipglider3;

/**
 * The time the app spends in front of the user: when the session started and how long the
 * activity has been resumed since. MainActivity hands both to the tracker on pause, and reports
 * them to the GUI page (report_user_activity) once the GUI has closed the session.
 */
public class SessionState {
    private long startTime;
    private long elapsed;
    private long resumedAt = -1;
    private boolean open;

    public void init(MainActivity activity) {
        startTime = System.currentTimeMillis();
        elapsed = 0;
        resumedAt = startTime;
        open = true;
    }

    public void pause() {
        // A second pause in a row adds nothing. For example, resumed at 1000 ms and paused at 4000
        // ms adds 3000.
        if (resumedAt >= 0) {
            elapsed += System.currentTimeMillis() - resumedAt;
            resumedAt = -1;
        }
    }

    public void resume() {
        // A resume while already running keeps the earlier start, so the running stretch is not
        // cut short.
        if (resumedAt < 0) {
            resumedAt = System.currentTimeMillis();
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsed() {
        return elapsed + (resumedAt >= 0 ? System.currentTimeMillis() - resumedAt : 0);
    }

    public boolean hasSession() {
        return open;
    }

    /** The session's fields as the body of the JavaScript object the GUI page receives. */
    public String getReportFields() {
        // The single-quoted keys make this fit a JavaScript object literal, but not strict JSON.
        return "'session_start':" + startTime + ",'session_elapsed':" + getElapsed();
    }

    public void clear() {
        // Only marks the session closed; the times stay readable until the next init.
        open = false;
    }
}

/*
 * Carries the URI of the GUI command that asked for a tab, set through setUri.
 */
package com.obnenia.clipglider3;

import android.net.Uri;

/**
 * The GUI command (directopen / manualurl) that asked for a URL to be opened in a tab. Links that
 * do not come from the GUI (shared links) are opened without one.
 */
public class OpenTabRequest {
    private Uri uri;

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}

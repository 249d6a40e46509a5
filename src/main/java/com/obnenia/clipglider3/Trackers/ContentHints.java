/*
 * Collects the ad tags once, in the constructor, from the activity's primary locale, TV detection
 * and start intent. Changes to any of these after construction are not reflected in the tags.
 */
package com.obnenia.clipglider3.Trackers;

import android.content.Intent;
import android.net.Uri;

import com.obnenia.clipglider3.GuiController;
import com.obnenia.clipglider3.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The content tags given to ad requests: the user's language, TV mode, and the site of the
 * link the app was started with.
 */
public class ContentHints {
    private final List<String> tags = new ArrayList<>();

    public ContentHints(MainActivity activity) {
        // Only the language of the first locale in the list is used, for example "de" when German
        // comes first.
        tags.add(activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        if (GuiController.isTvDevice()) {
            tags.add("tv");
        }
        Intent intent = activity.getIntent();
        Uri link = intent == null ? null : intent.getData();
        // A link without a host, such as mailto:, adds no site tag.
        if (link != null && link.getHost() != null) {
            tags.add(link.getHost());
        }
    }

    public List<String> getTags() {
        // Returns the held list itself, so callers see the same tags and any change they make to
        // it.
        return tags;
    }
}

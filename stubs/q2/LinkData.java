// Stand-in for the deep-link data of a link service whose server is gone (q2.LinkData): the link
// an app was opened with.
package q2;

import android.net.Uri;

public class LinkData {

    private final Uri link;

    LinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}

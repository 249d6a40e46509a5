// Stand-in for the resolver of a deep-link service whose server is gone (q2.LinkResolver). With no
// server to ask, it reads the link from the data Uri of the intent the app was opened with.
package q2;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LinkResolver {

    private static final LinkResolver INSTANCE = new LinkResolver();

    private LinkResolver() {
    }

    public static LinkResolver instance() {
        return INSTANCE;
    }

    /**
     * A task holding the intent's link, or null when the intent carries no data Uri.
     */
    public Task<LinkData> resolve(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return Tasks.forResult(data == null ? null : new LinkData(data));
    }
}

/*
 * Binds to the install-referrer service in the store package and asks it for this package's
 * referrer string. That string is parsed into a Uri and passed to
 * PaymentProvider.analyticsParams.isReferral. setup only starts the bind. The read happens later
 * in onServiceConnected, which then unbinds, so each connection is used once. If bindService
 * returns false or throws SecurityException, the connection is unregistered and nothing is read.
 */
package j2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.obnenia.clipglider3.PayWall.PaymentProvider;

import app.referrer.ReferrerService;

/**
 * Reads the install referrer once from the store's referrer service (app.referrer.ReferrerService)
 * and takes its tracking parameters into PaymentProvider.analyticsParams. Where the store or its
 * service is missing, binding fails and the app goes on without it.
 */
public class ReferrerSetup {

    private static final String SERVICE_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final String STORE_PACKAGE = "com.android.vending";

    public static void setup(AppCompatActivity activity) {
        // The application context does both the bind and the later unbind inside the callback, so
        // both calls go through the same context.
        final Context context = activity.getApplicationContext();
        Intent intent = new Intent(SERVICE_ACTION);
        // Restricting the intent to the store package means only that package's service can answer
        // the bind.
        intent.setPackage(STORE_PACKAGE);

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    readReferrer(context, ReferrerService.Stub.asInterface(binder));
                } catch (Exception e) {
                    // the referrer could not be read; the app goes on without it
                    e.printStackTrace();
                }
                // Unbinding after the read, whether it succeeded or threw, makes the connection
                // one-shot.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // bound stays false when bindService throws, so the cleanup below also runs in that case.
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // not allowed to bind: same as a missing service
        }
        if (!bound) {
            try {
                // A connection can stay registered even when bindService returns false, so it is
                // unbound here too; the catch below covers the case where it was never registered.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // the connection was never registered
            }
        }
    }

    /**
     * The referrer is a query string such as "utm_source=blog&utm_medium=banner". A null service
     * (no binder) reads nothing.
     */
    private static void readReferrer(Context context, ReferrerService service) throws Exception {
        if (service == null) {
            return;
        }
        Bundle request = new Bundle();
        // The request carries this app's package name under "package_name"; the referrer comes
        // back under "install_referrer" in the reply bundle.
        request.putString("package_name", context.getPackageName());
        Bundle reply = service.getInstallReferrer(request);
        // A null reply, or a reply without the key, leaves referrer null, and nothing is passed
        // on.
        String referrer = reply == null ? null : reply.getString("install_referrer");
        if (referrer != null) {
            // encodedQuery takes the referrer as an already-encoded query, so the Uri's query
            // parameters split on & and =. For example, the example string yields utm_source=blog
            // and utm_medium=banner.
            PaymentProvider.analyticsParams.isReferral(new Uri.Builder().encodedQuery(referrer).build());
        }
    }
}

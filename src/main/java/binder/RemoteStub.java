package binder;

import android.os.Binder;

/**
 * Base of the service side of a remote interface (app.referrer.ReferrerService.Stub).
 */
public abstract class RemoteStub extends Binder {
}

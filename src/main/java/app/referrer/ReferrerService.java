/*
 * Binder interface that fetches install-referrer data as a Bundle from a remote service.
 * Stub.asInterface turns an IBinder into a ReferrerService and returns null for a null binder.
 * Proxy forwards getInstallReferrer across processes using the parcel helpers inherited from
 * BinderProxy.
 */
package app.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderProxy;
import binder.ParcelHelper;
import binder.RemoteStub;

public interface ReferrerService extends IInterface {

    public abstract class Stub extends RemoteStub implements ReferrerService {
        public static ReferrerService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The descriptor must match the remote service's. A local binder is used directly;
            // otherwise calls go through Proxy.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            return localInterface instanceof ReferrerService ? (ReferrerService) localInterface : new Proxy(iBinder);
        }

        public static class Proxy extends BinderProxy implements ReferrerService {
            Proxy(IBinder iBinder) {
                super(iBinder);
            }

            @Override // app.referrer.ReferrerService
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeParcelable(data, bundle);
                Parcel reply = transact(data);
                Bundle result = ParcelHelper.readParcelable(reply, Bundle.CREATOR);
                reply.recycle();
                return result;
            }
        }
    }

    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;
}

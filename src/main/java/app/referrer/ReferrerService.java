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
        /**
         * A null binder yields null rather than a proxy.
         */
        public static ReferrerService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The descriptor must match the remote service's. A local binder is used directly;
            // otherwise calls go through Proxy2.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            return queryLocalInterface instanceof ReferrerService ? (ReferrerService) queryLocalInterface : new Proxy2(iBinder);
        }

        public static class Proxy2 extends BinderProxy implements ReferrerService {
            Proxy2(IBinder iBinder) {
                super(iBinder);
            }

            @Override // app.referrer.ReferrerService
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel parcelObtainParcel = obtainParcel();
                ParcelHelper.writeParcelable(parcelObtainParcel, bundle);
                Parcel parcelTransact = transact(parcelObtainParcel);
                // The reply bundle is read fully before its parcel is recycled, because a recycled
                // parcel must not be read again.
                Bundle bundle2 = (Bundle) ParcelHelper.readParcelable(parcelTransact, Bundle.CREATOR);
                parcelTransact.recycle();
                return bundle2;
            }
        }
    }

    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;
}

/*
 * Gives subclasses the client half of a one-method binder call. A subclass gets a request from
 * obtainParcel, writes its arguments, then passes it to transact, which consumes the request and
 * returns the reply read past its status header. Both helpers recycle every parcel they obtained
 * when a step throws, so pooled parcels go back on failure paths too.
 */
package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a remote interface with one call (app.referrer.ReferrerService.Stub.Proxy):
 * builds the request parcel with the remote's interface token and sends it as the first call.
 */
public class BinderProxy implements IInterface {

    private final IBinder remote;

    protected BinderProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * A request parcel that starts with the remote's interface descriptor.
     */
    protected Parcel obtainParcel() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // Written first so that it comes before the arguments the subclass writes next.
            data.writeInterfaceToken(remote.getInterfaceDescriptor());
        } catch (RemoteException | RuntimeException e) {
            data.recycle();
            throw e;
        }
        return data;
    }

    /**
     * Sends the request, which is recycled here, and returns the reply; the caller recycles the
     * reply. An exception written by the remote side is thrown here.
     */
    protected Parcel transact(Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a blocking two-way call, so the reply is filled in before transact
            // returns.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Reads the status header the remote wrote first; a nonzero code is rethrown here as
            // the matching exception, and the reply is left at the first result value.
            reply.readException();
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}

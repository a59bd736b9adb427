package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback through which the scan engine reports a run's state (JSON), new results of a
 * run, and the whole list of active runs (JSON array) when a client registers.
 */
public interface IScanCallback extends IInterface {
    String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.IScanCallback";

    void onState(long id, String json) throws RemoteException;

    void onResults(long id) throws RemoteException;

    void onSync(String json) throws RemoteException;

    abstract class Stub extends Binder implements IScanCallback {
        static final int TRANSACTION_onState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onResults = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onSync = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IScanCallback) return (IScanCallback) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onState:
                    data.enforceInterface(DESCRIPTOR);
                    onState(data.readLong(), data.readString());
                    return true;
                case TRANSACTION_onResults:
                    data.enforceInterface(DESCRIPTOR);
                    onResults(data.readLong());
                    return true;
                case TRANSACTION_onSync:
                    data.enforceInterface(DESCRIPTOR);
                    onSync(data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IScanCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onState(long id, String json) throws RemoteException {
                Parcel data = start();
                data.writeLong(id);
                data.writeString(json);
                send(TRANSACTION_onState, data);
            }

            @Override
            public void onResults(long id) throws RemoteException {
                Parcel data = start();
                data.writeLong(id);
                send(TRANSACTION_onResults, data);
            }

            @Override
            public void onSync(String json) throws RemoteException {
                Parcel data = start();
                data.writeString(json);
                send(TRANSACTION_onSync, data);
            }
        }
    }
}

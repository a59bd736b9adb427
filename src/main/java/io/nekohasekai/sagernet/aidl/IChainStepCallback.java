package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import io.nekohasekai.sagernet.bg.test.ChainStepReport;

/**
 * One-way callback through which the core service hands back the report of a chain step test.
 */
public interface IChainStepCallback extends IInterface {
    String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.IChainStepCallback";

    void onDone(ChainStepReport report) throws RemoteException;

    abstract class Stub extends Binder implements IChainStepCallback {
        static final int TRANSACTION_onDone = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IChainStepCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IChainStepCallback) return (IChainStepCallback) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_onDone) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            onDone(data.readInt() != 0 ? ChainStepReport.CREATOR.createFromParcel(data) : null);
            return true;
        }

        static class Proxy implements IChainStepCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDone(ChainStepReport report) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (report != null) {
                        data.writeInt(1);
                        report.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onDone, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback through which the service tells a connected client about its state, its speed,
 * a profile's traffic, auto selector titles and VPN sign-in state (JSON).
 */
public interface ISagerNetServiceCallback extends IInterface {
    String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback";

    void stateChanged(int state, String profileName, String msg) throws RemoteException;

    void cbSpeedUpdate(long txRate, long rxRate) throws RemoteException;

    void cbTrafficUpdate(TrafficData data) throws RemoteException;

    void cbAutoSelectorUpdate(String title) throws RemoteException;

    void cbVpnAuthUpdate(String json) throws RemoteException;

    abstract class Stub extends Binder implements ISagerNetServiceCallback {
        static final int TRANSACTION_stateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_cbSpeedUpdate = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cbTrafficUpdate = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cbAutoSelectorUpdate = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_cbVpnAuthUpdate = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISagerNetServiceCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISagerNetServiceCallback) return (ISagerNetServiceCallback) iin;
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
            if (code < TRANSACTION_stateChanged || code > TRANSACTION_cbVpnAuthUpdate) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_stateChanged:
                    stateChanged(data.readInt(), data.readString(), data.readString());
                    break;
                case TRANSACTION_cbSpeedUpdate:
                    cbSpeedUpdate(data.readLong(), data.readLong());
                    break;
                case TRANSACTION_cbTrafficUpdate:
                    cbTrafficUpdate(data.readInt() != 0 ? TrafficData.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_cbAutoSelectorUpdate:
                    cbAutoSelectorUpdate(data.readString());
                    break;
                default:
                    cbVpnAuthUpdate(data.readString());
                    break;
            }
            return true;
        }

        static class Proxy implements ISagerNetServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void stateChanged(int state, String profileName, String msg) throws RemoteException {
                Parcel data = start();
                data.writeInt(state);
                data.writeString(profileName);
                data.writeString(msg);
                send(TRANSACTION_stateChanged, data);
            }

            @Override
            public void cbSpeedUpdate(long txRate, long rxRate) throws RemoteException {
                Parcel data = start();
                data.writeLong(txRate);
                data.writeLong(rxRate);
                send(TRANSACTION_cbSpeedUpdate, data);
            }

            @Override
            public void cbTrafficUpdate(TrafficData traffic) throws RemoteException {
                Parcel data = start();
                if (traffic != null) {
                    data.writeInt(1);
                    traffic.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_cbTrafficUpdate, data);
            }

            @Override
            public void cbAutoSelectorUpdate(String title) throws RemoteException {
                Parcel data = start();
                data.writeString(title);
                send(TRANSACTION_cbAutoSelectorUpdate, data);
            }

            @Override
            public void cbVpnAuthUpdate(String json) throws RemoteException {
                Parcel data = start();
                data.writeString(json);
                send(TRANSACTION_cbVpnAuthUpdate, data);
            }
        }
    }
}

package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the running proxy/VPN service. Its methods declare no RemoteException: the
 * Proxy rethrows a failed transaction unchecked.
 */
public interface ISagerNetService extends IInterface {
    String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.ISagerNetService";

    int getState();

    String getProfileName();

    void registerCallback(ISagerNetServiceCallback cb, int id);

    void unregisterCallback(ISagerNetServiceCallback cb);

    String updateRuleSets();

    String submitVpnChallenge(String tag, String challengeId, String response);

    void cancelVpnChallenge(String tag, String challengeId);

    void resetTraffic(long[] profileIds);

    LiveStatsBatch liveStats(long session, long since);

    abstract class Stub extends Binder implements ISagerNetService {
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getProfileName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_updateRuleSets = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_submitVpnChallenge = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_cancelVpnChallenge = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_resetTraffic = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_liveStats = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISagerNetService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISagerNetService) return (ISagerNetService) iin;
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
            if (code < TRANSACTION_getState || code > TRANSACTION_liveStats) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getState: {
                    int result = getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_getProfileName: {
                    String result = getProfileName();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_registerCallback:
                    registerCallback(ISagerNetServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(ISagerNetServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_updateRuleSets: {
                    String result = updateRuleSets();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_submitVpnChallenge: {
                    String result = submitVpnChallenge(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_cancelVpnChallenge:
                    cancelVpnChallenge(data.readString(), data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_resetTraffic:
                    resetTraffic(data.createLongArray());
                    reply.writeNoException();
                    break;
                default: {
                    LiveStatsBatch result = liveStats(data.readLong(), data.readLong());
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
            }
            return true;
        }

        static class Proxy implements ISagerNetService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private interface Writer {
                void write(Parcel data);
            }

            /** Sends one two-way call and hands back its reply, which the caller recycles. */
            private Parcel call(int code, Writer writer) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writer.write(data);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException e) {
                    reply.recycle();
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            private String callString(int code, Writer writer) {
                Parcel reply = call(code, writer);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getState() {
                Parcel reply = call(TRANSACTION_getState, data -> { });
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getProfileName() {
                return callString(TRANSACTION_getProfileName, data -> { });
            }

            @Override
            public void registerCallback(ISagerNetServiceCallback cb, int id) {
                call(TRANSACTION_registerCallback, data -> {
                    data.writeStrongInterface(cb);
                    data.writeInt(id);
                }).recycle();
            }

            @Override
            public void unregisterCallback(ISagerNetServiceCallback cb) {
                call(TRANSACTION_unregisterCallback, data -> data.writeStrongInterface(cb)).recycle();
            }

            @Override
            public String updateRuleSets() {
                return callString(TRANSACTION_updateRuleSets, data -> { });
            }

            @Override
            public String submitVpnChallenge(String tag, String challengeId, String response) {
                return callString(TRANSACTION_submitVpnChallenge, data -> {
                    data.writeString(tag);
                    data.writeString(challengeId);
                    data.writeString(response);
                });
            }

            @Override
            public void cancelVpnChallenge(String tag, String challengeId) {
                call(TRANSACTION_cancelVpnChallenge, data -> {
                    data.writeString(tag);
                    data.writeString(challengeId);
                }).recycle();
            }

            @Override
            public void resetTraffic(long[] profileIds) {
                call(TRANSACTION_resetTraffic, data -> data.writeLongArray(profileIds)).recycle();
            }

            @Override
            public LiveStatsBatch liveStats(long session, long since) {
                Parcel reply = call(TRANSACTION_liveStats, data -> {
                    data.writeLong(session);
                    data.writeLong(since);
                });
                try {
                    return reply.readInt() != 0 ? LiveStatsBatch.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}

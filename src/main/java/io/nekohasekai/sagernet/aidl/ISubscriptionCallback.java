package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callback a client registers with the core service to follow subscription updates. No call is
 * made through it yet, so it carries no methods.
 */
public interface ISubscriptionCallback extends IInterface {
    String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.ISubscriptionCallback";

    abstract class Stub extends Binder implements ISubscriptionCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISubscriptionCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISubscriptionCallback) return (ISubscriptionCallback) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static class Proxy implements ISubscriptionCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}

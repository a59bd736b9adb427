/*
 * Defines the Binder contract between callers and the core service, along with the plumbing that
 * carries each call from one process to another. A caller gets an ICoreService through
 * Stub.asInterface. A binder that lives in the same process yields the implementation itself,
 * while a foreign binder is wrapped in Proxy. Proxy writes the interface token and the arguments
 * into a Parcel, sends them under a numbered transaction code and reads the reply. Stub.onTransact
 * checks the token, reads the arguments back in the same order and types, calls the abstract
 * method, and writes a no-exception header followed by any result. Proxy and Stub share only
 * DESCRIPTOR, the TRANSACTION_ codes and the _Parcel helpers, so each argument list must be
 * written and read in matching order.
 */
package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the core service.
 *
 * <p>Every call is a synchronous transaction: it blocks the calling thread
 * until the remote side has returned.
 */
public interface ICoreService extends IInterface {
    /**
     * Server-side base class. A concrete service subclasses it and implements the interface
     * methods, and Binder delivers incoming transactions to onTransact, which decodes them into
     * those method calls. Through asInterface it also serves as the factory that turns a raw
     * binder into a usable client handle.
     */
    public abstract static class Stub extends Binder implements ICoreService {
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface return it
            // to callers in the same process. Without this step, even a local caller would get a
            // Proxy around this binder, and every call would be parceled and dispatched through
            // onTransact.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into an ICoreService. A null binder gives null, so a caller must
         * check the result before using it.
         */
        public static ICoreService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface answers only when the binder was created in this process and
            // attached an interface under this descriptor. In that case the local object is
            // returned, and calls run directly on the implementation with no Parcel involved.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test covers a local object registered under this descriptor that does
            // not implement ICoreService. Such an object falls through to the proxy, as any remote
            // binder does.
            if (((iin != null) && (iin instanceof ICoreService))) {
                return ((ICoreService) iin);
            }
            // Each call builds a new Proxy, which holds only the binder. Two proxies for one
            // binder therefore send identical transactions to the same remote object.
            return new ICoreService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder that remote clients hold, so it returns itself; Proxy
            // instead returns the binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range must start with the token that Proxy wrote through
            // writeInterfaceToken. enforceInterface throws SecurityException when the token names
            // another interface. Codes outside the range, such as Binder's interface query, skip
            // this check.
            if (code >= 0x00000001 && code <= 0x00FFFFFF) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Binder's interface query asks which interface this object serves. Replying with
            // DESCRIPTOR answers it without reaching any service method.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Each case reads the arguments in exactly the order and types Proxy wrote them, calls
            // the implementation, then writes a zero exception header and the result. A Parcel
            // carries no field names, so one read out of order would shift every later read onto
            // the wrong bytes.
            switch (code) {
                case TRANSACTION_startTest: {
                    io.nekohasekai.sagernet.bg.test.TestSpec _arg0;
                    // A leading int flag tells whether a TestSpec follows, and a zero flag yields
                    // a null spec, so startTest must accept null. For example, a proxy call with a
                    // null spec sends only the int 0 for this argument.
                    _arg0 = _Parcel.readTypedObject(data, io.nekohasekai.sagernet.bg.test.TestSpec.CREATOR);
                    io.nekohasekai.sagernet.aidl.ITestSessionCallback _arg1;
                    // readStrongBinder gives null when the proxy wrote a null callback, and the
                    // conversion then works on that null.
                    _arg1 = io.nekohasekai.sagernet.aidl.ITestSessionCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.startTest(_arg0, _arg1);
                    // The header goes out only after startTest returns. An exception from the
                    // implementation therefore never leaves a success header without the int that
                    // should follow it.
                    reply.writeNoException();
                    // The int result follows the header, matching the readInt that Proxy performs
                    // after readException.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopTests: {
                    // Calls with no arguments and no result still write the header, because Proxy
                    // always calls readException on the reply.
                    this.stopTests();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_runningTestSession: {
                    int _result = this.runningTestSession();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startChainStepTest: {
                    long[] _arg0;
                    // createLongArray reads a length and then that many longs. A length of -1,
                    // which writeLongArray produces for a null array, gives back null.
                    _arg0 = data.createLongArray();
                    long _arg1;
                    _arg1 = data.readLong();
                    io.nekohasekai.sagernet.aidl.IChainStepCallback _arg2;
                    _arg2 = io.nekohasekai.sagernet.aidl.IChainStepCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.startChainStepTest(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The boolean result travels as int 1 or 0, and Proxy turns any non-zero value
                    // back into true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_stopChainStepTest: {
                    this.stopChainStepTest();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshGroup: {
                    long _arg0;
                    _arg0 = data.readLong();
                    boolean _arg1;
                    // Any non-zero int counts as true. For example, refreshGroup(42, true) arrives
                    // as the long 42 followed by the int 1, so groupId is 42 and fullUpdate is
                    // true.
                    _arg1 = (0 != data.readInt());
                    this.refreshGroup(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshAll: {
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.refreshAll(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_subscribeUrl: {
                    String _arg0;
                    // The fields are read in the order url, optionsJson, then the commit flag.
                    // readString returns null when the proxy wrote a null string, so either string
                    // may be null here.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    // The long result is written with writeLong after the header, matching Proxy's
                    // readLong. Writing an int instead would leave the proxy reading four bytes
                    // past the end of the value.
                    long _result = this.subscribeUrl(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_importUrl: {
                    String _arg0;
                    _arg0 = data.readString();
                    long _arg1;
                    _arg1 = data.readLong();
                    this.importUrl(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_importFile: {
                    String _arg0;
                    _arg0 = data.readString();
                    long _arg1;
                    _arg1 = data.readLong();
                    // importFile has the same layout as importUrl, a string then a long; only the
                    // transaction code tells the two apart.
                    this.importFile(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_groupAction: {
                    long _arg0;
                    _arg0 = data.readLong();
                    String _arg1;
                    _arg1 = data.readString();
                    // The String result may be null. writeString encodes null, and Proxy's
                    // readString gives it back as null.
                    String _result = this.groupAction(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_resolveProfiles: {
                    long[] _arg0;
                    _arg0 = data.createLongArray();
                    // The array was rebuilt by createLongArray just above, so a null array from
                    // the proxy reaches resolveProfiles as null.
                    String _result = this.resolveProfiles(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_registerSubscriptionCallback: {
                    io.nekohasekai.sagernet.aidl.ISubscriptionCallback _arg0;
                    // The callback arrives as a binder and is converted before the call. A null
                    // binder from the proxy is read as null.
                    _arg0 = io.nekohasekai.sagernet.aidl.ISubscriptionCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerSubscriptionCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterSubscriptionCallback: {
                    io.nekohasekai.sagernet.aidl.ISubscriptionCallback _arg0;
                    _arg0 = io.nekohasekai.sagernet.aidl.ISubscriptionCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterSubscriptionCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_warpRegister: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String[] _arg2;
                    // The six fields are read in a fixed order: two strings, a string array, two
                    // boolean ints and a final string. For example, reuseLoopback true and
                    // keepPlugin false arrive as the ints 1 and then 0.
                    _arg2 = data.createStringArray();
                    boolean _arg3;
                    _arg3 = (0 != data.readInt());
                    boolean _arg4;
                    _arg4 = (0 != data.readInt());
                    String _arg5;
                    _arg5 = data.readString();
                    String _result = this.warpRegister(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_genQuicSignature: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.genQuicSignature(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_captureDiagnostics: {
                    int _arg0;
                    // platform is a plain int and passes through unchanged, unlike the two
                    // booleans after it, which are decoded from 0 or non-zero.
                    _arg0 = data.readInt();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    String[] _arg3;
                    // createStringArray mirrors writeStringArray: a null array arrives as null,
                    // and null entries inside the array stay null.
                    _arg3 = data.createStringArray();
                    String _arg4;
                    _arg4 = data.readString();
                    String _result = this.captureDiagnostics(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_stopDiagnostics: {
                    this.stopDiagnostics();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_testRoute: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.testRoute(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_describeServiceChecks: {
                    String _result = this.describeServiceChecks();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_startScan: {
                    long _arg0;
                    _arg0 = data.readLong();
                    int _arg1;
                    // Parameter names never cross the wire; only position and type do. The int
                    // that Proxy sends as mode therefore reaches the implementation's second
                    // parameter unchanged.
                    _arg1 = data.readInt();
                    String _result = this.startScan(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_startWarpFinder: {
                    long _arg0;
                    // The fields are read as scan id, the IPv4 spec, the IPv6 spec, the probe
                    // limit as a long and the node filter, the same sequence Proxy writes.
                    _arg0 = data.readLong();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    long _arg3;
                    _arg3 = data.readLong();
                    String _arg4;
                    _arg4 = data.readString();
                    String _result = this.startWarpFinder(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_pauseScan: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.pauseScan(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopAllScans: {
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.stopAllScans(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // This case carries code 32 although it sits among lower codes. The switch matches
                // on value, so case order and code order do not depend on each other.
                case TRANSACTION_setWarpFinderNodeFilter: {
                    long _arg0;
                    _arg0 = data.readLong();
                    String _arg1;
                    _arg1 = data.readString();
                    this.setWarpFinderNodeFilter(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forgetWarpFinder: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.forgetWarpFinder(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scanState: {
                    long _arg0;
                    _arg0 = data.readLong();
                    String _result = this.scanState(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_activeScans: {
                    String _result = this.activeScans();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_deleteScan: {
                    long _arg0;
                    _arg0 = data.readLong();
                    boolean _arg1;
                    // As elsewhere, the flag is true for any non-zero int the proxy sent.
                    _arg1 = (0 != data.readInt());
                    String _result = this.deleteScan(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_ensureScanResultList: {
                    long _arg0;
                    _arg0 = data.readLong();
                    // The result travels as a long, the same width the interface declares.
                    long _result = this.ensureScanResultList(_arg0);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_registerScanCallback: {
                    io.nekohasekai.sagernet.aidl.IScanCallback _arg0;
                    // As with the subscription callbacks, register and unregister each receive a
                    // converted binder, which may be null.
                    _arg0 = io.nekohasekai.sagernet.aidl.IScanCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerScanCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterScanCallback: {
                    io.nekohasekai.sagernet.aidl.IScanCallback _arg0;
                    _arg0 = io.nekohasekai.sagernet.aidl.IScanCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterScanCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes this interface does not define go to Binder's own handling, which
                    // returns false for any code it does not recognise.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements ICoreService {
            /**
             * The remote binder that every call transacts on. It is set once in the constructor
             * and is also what asBinder hands out.
             */
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the wrapped binder lets a caller pass the service on to another
                // process or register for its death notice.
                return mRemote;
            }

            /**
             * Not part of ICoreService; it reports the same descriptor that the stub checks.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int startTest(io.nekohasekai.sagernet.bg.test.TestSpec spec, io.nekohasekai.sagernet.aidl.ITestSessionCallback cb) throws RemoteException {
                // Both Parcels come from Android's pool and go back in the finally block, even
                // when transact or readException throws, so a failed call does not hold on to
                // them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // The token must come first, because the stub's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the int 1 followed by the spec's own fields, or just the int 0 when
                    // spec is null.
                    _Parcel.writeTypedObject(_data, spec, 0);
                    // writeStrongInterface puts the callback's binder, or null, into the Parcel so
                    // that the service side can reach it.
                    _data.writeStrongInterface(cb);
                    // Flag 0 asks for a reply, and the code selects the case in Stub.onTransact.
                    mRemote.transact(Stub.TRANSACTION_startTest, _data, _reply, 0);
                    // readException consumes the header the stub wrote. A non-zero header is
                    // rebuilt into an exception and thrown here, before any result is read.
                    _reply.readException();
                    // The result is read after the header and before the finally block recycles
                    // the reply. Reading after recycle would use a Parcel that has already gone
                    // back to the pool.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopTests() {
                // stopTests declares no RemoteException, so a transport failure is caught and
                // passed on through rethrow; the caller still receives the RemoteException itself,
                // not a wrapper.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopTests, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    // The throw keyword exists for the compiler only. rethrow never returns, but
                    // its RuntimeException return type lets this line end the path, so no result
                    // variable or fall-through is needed.
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int runningTestSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_runningTestSession, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean startChainStepTest(long[] profileIds, long candidateId, io.nekohasekai.sagernet.aidl.IChainStepCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The array is written length-first. A null array is written as length -1, and
                    // the stub rebuilds it as null.
                    _data.writeLongArray(profileIds);
                    _data.writeLong(candidateId);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_startChainStepTest, _data, _reply, 0);
                    _reply.readException();
                    // The stub sent 1 or 0, and any non-zero int reads as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopChainStepTest() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopChainStepTest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshGroup(long groupId, boolean fullUpdate) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(groupId);
                    // Booleans go out as the ints 1 and 0, and the stub reads them back with
                    // readInt, treating non-zero as true.
                    _data.writeInt(((fullUpdate) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_refreshGroup, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshAll(boolean fullUpdate) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((fullUpdate) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_refreshAll, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long subscribeUrl(String url, String optionsJson, boolean commit) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order url, optionsJson, commit must match the stub's reads. Swapping the
                    // first two writes would hand the implementation the wrong values without any
                    // error, since both are strings.
                    _data.writeString(url);
                    _data.writeString(optionsJson);
                    _data.writeInt(((commit) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_subscribeUrl, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // _result is definitely assigned here, because every failing path above throws
                // before reaching this return.
                return _result;
            }

            @Override
            public void importUrl(String url, long groupIdOrNew) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    // The group id follows the url as a long. The stub reads it with readLong in
                    // that position and passes it on as given.
                    _data.writeLong(groupIdOrNew);
                    mRemote.transact(Stub.TRANSACTION_importUrl, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void importFile(String path, long groupIdOrNew) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeLong(groupIdOrNew);
                    mRemote.transact(Stub.TRANSACTION_importFile, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String groupAction(long groupId, java.lang.String action) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(groupId);
                    _data.writeString(action);
                    mRemote.transact(Stub.TRANSACTION_groupAction, _data, _reply, 0);
                    _reply.readException();
                    // May be null, since writeString on the service side carries a null result
                    // unchanged.
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String resolveProfiles(long[] profileIds) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null profileIds array is written as length -1 and arrives at the service
                    // as null.
                    _data.writeLongArray(profileIds);
                    mRemote.transact(Stub.TRANSACTION_resolveProfiles, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerSubscriptionCallback(io.nekohasekai.sagernet.aidl.ISubscriptionCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This method declares RemoteException, so unlike most proxy methods here a
                    // failure propagates directly through the finally block without rethrow.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerSubscriptionCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterSubscriptionCallback(io.nekohasekai.sagernet.aidl.ISubscriptionCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_unregisterSubscriptionCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String warpRegister(java.lang.String strategy, java.lang.String seedsJson, java.lang.String[] wireGuards, boolean reuseLoopback, boolean keepPlugin, java.lang.String namePrefix) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strategy);
                    _data.writeString(seedsJson);
                    // wireGuards is written with writeStringArray, length first, so the stub's
                    // createStringArray can size the array before reading its entries.
                    _data.writeStringArray(wireGuards);
                    _data.writeInt(((reuseLoopback) ? (1) : (0)));
                    // The two flags are written in declaration order, reuseLoopback before
                    // keepPlugin. The stub decodes them as its fourth and fifth fields.
                    _data.writeInt(((keepPlugin) ? (1) : (0)));
                    _data.writeString(namePrefix);
                    mRemote.transact(Stub.TRANSACTION_warpRegister, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String genQuicSignature(java.lang.String sni) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sni);
                    mRemote.transact(Stub.TRANSACTION_genQuicSignature, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String captureDiagnostics(int platform, boolean includeConfig, boolean forShare, java.lang.String[] dumpLines, java.lang.String gomobileLog) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // platform is sent as a raw int, while the two booleans after it are each
                    // turned into 1 or 0.
                    _data.writeInt(platform);
                    _data.writeInt(((includeConfig) ? (1) : (0)));
                    _data.writeInt(((forShare) ? (1) : (0)));
                    // A null dumpLines array is written as length -1 and becomes null on the
                    // service side.
                    _data.writeStringArray(dumpLines);
                    _data.writeString(gomobileLog);
                    mRemote.transact(Stub.TRANSACTION_captureDiagnostics, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopDiagnostics() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Only the token is sent, so the transaction code alone identifies the
                    // request.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopDiagnostics, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String testRoute(java.lang.String jsonConfig) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The config travels as a single string, and the reply is one string read
                    // after the header.
                    _data.writeString(jsonConfig);
                    mRemote.transact(Stub.TRANSACTION_testRoute, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String describeServiceChecks() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, and the whole answer comes back as one string.
                    mRemote.transact(Stub.TRANSACTION_describeServiceChecks, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String startScan(long scanId, int mode) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(scanId);
                    // The int is written right after the long, which is exactly where the stub's
                    // readInt expects it.
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_startScan, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String startWarpFinder(long scanId, java.lang.String ipv4Spec, java.lang.String ipv6Spec, long maxProbes, java.lang.String nodeFilter) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(scanId);
                    _data.writeString(ipv4Spec);
                    _data.writeString(ipv6Spec);
                    // maxProbes is a long here and in the stub, so values beyond the int range
                    // reach the service intact.
                    _data.writeLong(maxProbes);
                    _data.writeString(nodeFilter);
                    mRemote.transact(Stub.TRANSACTION_startWarpFinder, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void pauseScan(long scanId) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the scan id is sent; nothing comes back beyond the exception header.
                    _data.writeLong(scanId);
                    mRemote.transact(Stub.TRANSACTION_pauseScan, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopAllScans(boolean keepResults) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag is written as 1 or 0 and decoded in the stub as non-zero for true.
                    _data.writeInt(((keepResults) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_stopAllScans, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setWarpFinderNodeFilter(long scanId, java.lang.String nodeFilter) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(scanId);
                    // Layout is a long followed by a string, read by the stub's case for code 32.
                    _data.writeString(nodeFilter);
                    mRemote.transact(Stub.TRANSACTION_setWarpFinderNodeFilter, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forgetWarpFinder(long scanId) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(scanId);
                    // Like pauseScan, this sends a single long and expects no result.
                    mRemote.transact(Stub.TRANSACTION_forgetWarpFinder, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String scanState(long scanId) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The id goes out as a long, and the state comes back as a string that may be
                    // null.
                    _data.writeLong(scanId);
                    mRemote.transact(Stub.TRANSACTION_scanState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String activeScans() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A no-argument query whose whole result is one string.
                    mRemote.transact(Stub.TRANSACTION_activeScans, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String deleteScan(long scanId, boolean force) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(scanId);
                    // The boolean is sent as 1 or 0 right after the scan id.
                    _data.writeInt(((force) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_deleteScan, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long ensureScanResultList(long scanId) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(scanId);
                    mRemote.transact(Stub.TRANSACTION_ensureScanResultList, _data, _reply, 0);
                    _reply.readException();
                    // The reply's long is read with readLong to match the stub's writeLong.
                    _result = _reply.readLong();
                } catch (RemoteException ex) {
                    throw rethrow(ex);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerScanCallback(io.nekohasekai.sagernet.aidl.IScanCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Like the subscription variants, this declares RemoteException and lets it
                    // propagate.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerScanCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterScanCallback(io.nekohasekai.sagernet.aidl.IScanCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    // Sends the callback's binder, or null, in the same form the register call
                    // uses.
                    mRemote.transact(Stub.TRANSACTION_unregisterScanCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Rethrows a checked exception unchanged from a method that does not declare it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The cast to T is unchecked and erased at runtime, so the original throwable is
                // thrown as is and keeps its type and stack.
                throw (T) thrown;
            }
        }

        /**
         * Codes start at 1, the first call code Binder allows, and stay inside the range that
         * onTransact token-checks. Proxy and Stub both use these constants, and both ends of a
         * connection must agree on each number, or a call lands in the wrong case.
         */
        static final int TRANSACTION_startTest = 1;
        static final int TRANSACTION_stopTests = 2;
        static final int TRANSACTION_runningTestSession = 3;
        static final int TRANSACTION_startChainStepTest = 4;
        static final int TRANSACTION_stopChainStepTest = 5;
        static final int TRANSACTION_refreshGroup = 6;
        static final int TRANSACTION_refreshAll = 7;
        static final int TRANSACTION_subscribeUrl = 8;
        static final int TRANSACTION_importUrl = 9;
        static final int TRANSACTION_importFile = 10;
        static final int TRANSACTION_groupAction = 11;
        static final int TRANSACTION_resolveProfiles = 12;
        static final int TRANSACTION_registerSubscriptionCallback = 13;
        static final int TRANSACTION_unregisterSubscriptionCallback = 14;
        static final int TRANSACTION_warpRegister = 15;
        static final int TRANSACTION_genQuicSignature = 16;
        static final int TRANSACTION_captureDiagnostics = 17;
        static final int TRANSACTION_stopDiagnostics = 18;
        static final int TRANSACTION_testRoute = 19;
        static final int TRANSACTION_describeServiceChecks = 20;
        static final int TRANSACTION_startScan = 21;
        static final int TRANSACTION_startWarpFinder = 22;
        static final int TRANSACTION_pauseScan = 23;
        static final int TRANSACTION_stopAllScans = 24;
        static final int TRANSACTION_forgetWarpFinder = 25;
        static final int TRANSACTION_scanState = 26;
        static final int TRANSACTION_activeScans = 27;
        static final int TRANSACTION_deleteScan = 28;
        static final int TRANSACTION_ensureScanResultList = 29;
        static final int TRANSACTION_registerScanCallback = 30;
        static final int TRANSACTION_unregisterScanCallback = 31;
        /**
         * Numbering does not follow declaration order: this method takes 32 although its case and
         * proxy sit among lower codes. What matters is that each of the 32 values is distinct.
         */
        static final int TRANSACTION_setWarpFinderNodeFilter = 32;
    }

    /**
     * Returns the int the service wrote, or 0 from Default. The annotation only silences the lint
     * warning for callers that ignore the result.
     */
    @SuppressWarnings("UnusedReturnValue")
    public int startTest(io.nekohasekai.sagernet.bg.test.TestSpec spec, io.nekohasekai.sagernet.aidl.ITestSessionCallback cb) throws RemoteException;

    /**
     * Declared without RemoteException, so callers are not forced to catch it, although Proxy can
     * still throw it through rethrow.
     */
    public void stopTests();

    @SuppressWarnings("UnusedReturnValue")
    public int runningTestSession() throws RemoteException;

    /**
     * The boolean is carried as 1 or 0 across the wire; Default returns false.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean startChainStepTest(long[] profileIds, long candidateId, io.nekohasekai.sagernet.aidl.IChainStepCallback cb) throws RemoteException;

    public void stopChainStepTest() throws RemoteException;

    /**
     * No checked exception is declared, yet a Proxy can still throw RemoteException through
     * rethrow.
     */
    public void refreshGroup(long groupId, boolean fullUpdate);

    public void refreshAll(boolean fullUpdate);

    /**
     * The service's long result comes back as is; Default returns 0.
     */
    @SuppressWarnings("UnusedReturnValue")
    public long subscribeUrl(String url, String optionsJson, boolean commit);

    public void importUrl(String url, long groupIdOrNew);

    public void importFile(String path, long groupIdOrNew);

    /**
     * May return null; Default does, and the wire format carries a null string unchanged.
     */
    public String groupAction(long groupId, String action);

    @SuppressWarnings("UnusedReturnValue")
    public String resolveProfiles(long[] profileIds);

    public void registerSubscriptionCallback(io.nekohasekai.sagernet.aidl.ISubscriptionCallback callback) throws RemoteException;

    public void unregisterSubscriptionCallback(io.nekohasekai.sagernet.aidl.ISubscriptionCallback callback) throws RemoteException;

    /**
     * Arguments cross the wire in this declaration order, and the stub reads them back the same
     * way.
     */
    public String warpRegister(String strategy, String seedsJson, String[] wireGuards, boolean reuseLoopback, boolean keepPlugin, String namePrefix);

    public String genQuicSignature(String sni);

    @SuppressWarnings("UnusedReturnValue")
    public String captureDiagnostics(int platform, boolean includeConfig, boolean forShare, String[] dumpLines, String gomobileLog);

    public void stopDiagnostics();

    public String testRoute(String jsonConfig);

    public String describeServiceChecks();

    /**
     * The int argument is named scanSet here and mode in Proxy; only its position matters on the
     * wire.
     */
    public String startScan(long scanId, int scanSet);

    public String startWarpFinder(long scanId, String ipv4Spec, String ipv6Spec, long maxProbes, String nodeFilter);

    public void setWarpFinderNodeFilter(long scanId, String nodeFilter);

    public void pauseScan(long scanId);

    public void stopAllScans(boolean keepResults);

    public void forgetWarpFinder(long scanId);

    public String scanState(long scanId);

    public String activeScans();

    @SuppressWarnings("UnusedReturnValue")
    public String deleteScan(long scanId, boolean deleteRow);

    @SuppressWarnings("UnusedReturnValue")
    public long ensureScanResultList(long scanId);

    public void registerScanCallback(io.nekohasekai.sagernet.aidl.IScanCallback callback) throws RemoteException;

    public void unregisterScanCallback(io.nekohasekai.sagernet.aidl.IScanCallback callback) throws RemoteException;

    /**
     * Do-nothing implementation: each method returns 0, 0L, false or null without side effects.
     * asBinder gives null, so writeStrongInterface can only send null for an instance of it.
     */
    class Default implements ICoreService {
        @Override
        public int startTest(io.nekohasekai.sagernet.bg.test.TestSpec spec, io.nekohasekai.sagernet.aidl.ITestSessionCallback cb) throws RemoteException {
            return 0;
        }

        @Override
        public void stopTests() {
        }

        @Override
        public int runningTestSession() throws RemoteException {
            return 0;
        }

        @Override
        public boolean startChainStepTest(long[] profileIds, long candidateId, io.nekohasekai.sagernet.aidl.IChainStepCallback cb) throws RemoteException {
            return false;
        }

        @Override
        public void stopChainStepTest() throws RemoteException {
        }

        @Override
        public void refreshGroup(long groupId, boolean fullUpdate) {
        }

        @Override
        public void refreshAll(boolean fullUpdate) {
        }

        @Override
        public long subscribeUrl(String url, String optionsJson, boolean commit) {
            return 0L;
        }

        @Override
        public void importUrl(String url, long groupIdOrNew) {
        }

        @Override
        public void importFile(String path, long groupIdOrNew) {
        }

        @Override
        public String groupAction(long groupId, String action) {
            return null;
        }

        @Override
        public String resolveProfiles(long[] profileIds) {
            return null;
        }

        @Override
        public void registerSubscriptionCallback(io.nekohasekai.sagernet.aidl.ISubscriptionCallback callback) {
        }

        @Override
        public void unregisterSubscriptionCallback(io.nekohasekai.sagernet.aidl.ISubscriptionCallback callback) {
        }

        @Override
        public String warpRegister(String strategy, String seedsJson, String[] wireGuards, boolean reuseLoopback, boolean keepPlugin, String namePrefix) {
            return null;
        }

        @Override
        public String genQuicSignature(String sni) {
            return null;
        }

        @Override
        public String captureDiagnostics(int platform, boolean includeConfig, boolean forShare, String[] dumpLines, String gomobileLog) {
            return null;
        }

        @Override
        public void stopDiagnostics() {
        }

        @Override
        public String testRoute(String jsonConfig) {
            return null;
        }

        @Override
        public String describeServiceChecks() {
            return null;
        }

        @Override
        public String startScan(long scanId, int scanSet) {
            return null;
        }

        @Override
        public String startWarpFinder(long scanId, String ipv4Spec, String ipv6Spec, long maxProbes, String nodeFilter) {
            return null;
        }

        @Override
        public void setWarpFinderNodeFilter(long scanId, String nodeFilter) {
        }

        @Override
        public void pauseScan(long scanId) {
        }

        @Override
        public void stopAllScans(boolean keepResults) {
        }

        @Override
        public void forgetWarpFinder(long job) {
        }

        @Override
        public String scanState(long scanId) {
            return null;
        }

        @Override
        public String activeScans() {
            return null;
        }

        @Override
        public String deleteScan(long scanId, boolean force) {
            return null;
        }

        @Override
        public long ensureScanResultList(long scanId) {
            return 0L;
        }

        @Override
        public void registerScanCallback(io.nekohasekai.sagernet.aidl.IScanCallback callback) {
        }

        @Override
        public void unregisterScanCallback(io.nekohasekai.sagernet.aidl.IScanCallback callback) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * DESCRIPTOR is used by attachInterface, queryLocalInterface, writeInterfaceToken,
     * enforceInterface and the interface-query reply. All of them must see the same string for
     * local lookup and the token check to succeed.
     */
    public static final String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.ICoreService";

    /**
     * Null-aware Parcelable helpers. Their private static methods are still reachable from Stub
     * and Proxy, because Java allows access to private members across nested types of the same
     * top-level type.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // A zero flag means null, so the creator is not called and no further bytes are
            // consumed for this argument.
            if ((parcel.readInt() != 0)) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            // The flag comes first so that the reader knows whether object bytes follow.
            // parcelableFlags is passed through to writeToParcel, and Proxy passes 0.
            if ((value != null)) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}

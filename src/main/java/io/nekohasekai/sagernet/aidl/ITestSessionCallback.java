/*
 * Binder callback channel through which a test session reports its events: the start counts,
 * per-URL results, IP details, speed snapshots and results, service results and completion. On the
 * receiving side, Stub takes incoming transactions, reads the arguments in the same order Proxy
 * writes them, and dispatches them to the implementing object. On the calling side, Proxy packs
 * each call into a one-way transaction, so no reply is read back. asInterface hands out the local
 * object when the binder lives in the same process and wraps it in a Proxy otherwise. Default
 * ignores every event, and _Parcel encodes a nullable parcelable behind a presence flag.
 */
package io.nekohasekai.sagernet.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot;

public interface ITestSessionCallback extends IInterface {
  String DESCRIPTOR = "io.nekohasekai.sagernet.aidl.ITestSessionCallback";

  void onDone(int i, boolean z) throws RemoteException;

  void onIpResult(long j, String str, String str2, String str3) throws RemoteException;

  void onServiceResult(long j, String str) throws RemoteException;

  void onSpeedProgress(SpeedTestSnapshot speedTestSnapshot) throws RemoteException;

  void onSpeedResult(long j, String str, String str2, int i, String str3, String str4) throws RemoteException;

  void onStarted(int i, int i2, int i3) throws RemoteException;

  void onUrlResult(long j, int i, String str) throws RemoteException;

  public static abstract class Stub extends Binder implements ITestSessionCallback {
    /**
     * These codes must agree with the case labels in onTransact and with the codes Proxy passes to
     * transact; changing one side alone sends a call to the wrong method with misread arguments.
     */
    static final int TRANSACTION_onDone = 7;
    static final int TRANSACTION_onIpResult = 3;
    static final int TRANSACTION_onServiceResult = 6;
    static final int TRANSACTION_onSpeedProgress = 4;
    static final int TRANSACTION_onSpeedResult = 5;
    static final int TRANSACTION_onStarted = 1;
    static final int TRANSACTION_onUrlResult = 2;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A local object that implements this interface is returned
     * directly, which skips marshalling. Anything else, including a remote binder, is wrapped in a
     * new Proxy.
     */
    public static ITestSessionCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      if (iInterface == null || !(iInterface instanceof ITestSessionCallback)) {
        return new Proxy(obj);
      }
      return (ITestSessionCallback) iInterface;
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes 1 through 16777215 are the user call range. For these, the interface token written
      // by writeInterfaceToken is checked before any argument is read, and a mismatched descriptor
      // makes the call fail.
      if (code >= 1 && code <= 16777215) {
        data.enforceInterface(DESCRIPTOR);
      }
      // The descriptor query falls outside the checked range, so it is answered without a token
      // check.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // A Parcel carries no field names, so each case must read values in exactly the order and
      // with exactly the types the matching Proxy method wrote them. A reordered read shifts every
      // later value without any error.
      switch (code) {
        case 1:
          // Proxy.onStarted writes totalUrls, totalServices and totalIp in that order, so the
          // three readInt calls receive them in the same order.
          onStarted(data.readInt(), data.readInt(), data.readInt());
          return true;
        case 2:
          onUrlResult(data.readLong(), data.readInt(), data.readString());
          return true;
        case 3:
          onIpResult(data.readLong(), data.readString(), data.readString(), data.readString());
          return true;
        case 4:
          onSpeedProgress(_Parcel.readTypedObject(data, SpeedTestSnapshot.CREATOR));
          return true;
        case 5:
          onSpeedResult(data.readLong(), data.readString(), data.readString(), data.readInt(), data.readString(), data.readString());
          return true;
        case 6:
          onServiceResult(data.readLong(), data.readString());
          return true;
        case 7:
          // The boolean travels as an int: Proxy writes 1 for true and 0 for false, and any
          // nonzero value is read as true.
          onDone(data.readInt(), data.readInt() != 0);
          return true;
        default:
          // Codes that are not listed here are passed to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    public static class Proxy implements ITestSessionCallback {
      private IBinder mRemote;

      public Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void onStarted(int totalUrls, int totalServices, int totalIp) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(totalUrls);
          _data.writeInt(totalServices);
          _data.writeInt(totalIp);
          // FLAG_ONEWAY with a null reply makes transact return without waiting for the callee, so
          // exceptions raised inside the callee never reach this caller.
          this.mRemote.transact(TRANSACTION_onStarted, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          // Recycling in finally returns the parcel to the pool even when transact throws.
          _data.recycle();
        }
      }

      public void onUrlResult(long groupId, int index, String result) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(groupId);
          _data.writeInt(index);
          _data.writeString(result);
          this.mRemote.transact(TRANSACTION_onUrlResult, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onIpResult(long groupId, String ipCountry, String ipCity, String ipIsp) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(groupId);
          _data.writeString(ipCountry);
          _data.writeString(ipCity);
          _data.writeString(ipIsp);
          this.mRemote.transact(TRANSACTION_onIpResult, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onSpeedProgress(SpeedTestSnapshot snapshot) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The snapshot may be null; writeTypedObject writes a flag first, so the receiver can
          // rebuild null.
          _Parcel.writeTypedObject(_data, snapshot, 0);
          this.mRemote.transact(TRANSACTION_onSpeedProgress, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onSpeedResult(long groupId, String outbounds, String outboundTags, int status, String downloadSpeed, String uploadSpeed) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(groupId);
          _data.writeString(outbounds);
          _data.writeString(outboundTags);
          _data.writeInt(status);
          _data.writeString(downloadSpeed);
          _data.writeString(uploadSpeed);
          this.mRemote.transact(TRANSACTION_onSpeedResult, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onServiceResult(long groupId, String result) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(groupId);
          _data.writeString(result);
          this.mRemote.transact(TRANSACTION_onServiceResult, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onDone(int totalTested, boolean cancelled) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(totalTested);
          _data.writeInt(cancelled ? 1 : 0);
          this.mRemote.transact(TRANSACTION_onDone, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }

  /**
   * The no-op implementation discards every event. Its asBinder returns null, so it cannot be sent
   * across a binder.
   */
  class Default implements ITestSessionCallback {
    public void onStarted(int totalUrls, int totalServices, int totalIp) {
    }

    public void onUrlResult(long groupId, int index, String result) {
    }

    public void onIpResult(long groupId, String ipCountry, String ipCity, String ipIsp) {
    }

    public void onSpeedProgress(SpeedTestSnapshot snapshot) {
    }

    public void onSpeedResult(long groupId, String outbounds, String outboundTags, int status, String downloadSpeed, String uploadSpeed) {
    }

    public void onServiceResult(long groupId, String result) {
    }

    public void onDone(int totalTested, boolean cancelled) {
    }

    public IBinder asBinder() {
      return null;
    }
  }

  class _Parcel {
    /**
     * This reads the presence int written by writeTypedObject. A value of 0 gives null; any other
     * value lets the creator read the object from the bytes that follow.
     */
    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
      if (parcel.readInt() != 0) {
        return c.createFromParcel(parcel);
      }
      return null;
    }

    /**
     * A non-null value is written as 1 followed by its own fields, while null is written as a
     * single 0. For example, a null snapshot occupies just one int in the parcel.
     */
    private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
        return;
      }
      parcel.writeInt(0);
    }
  }
}

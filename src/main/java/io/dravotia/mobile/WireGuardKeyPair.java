/*
 * Wraps a Go-side object holding two string fields, PrivateKey and PublicKey, reached through a
 * reference number tracked with Seq. Getters and setters are native calls, and equals, hashCode
 * and toString read both fields afresh on each call.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class WireGuardKeyPair implements Seq.Proxy
{
    static { Mobile.touch(); }

    public final int refnum;

    /**
     * Adds a Go reference for refnum before returning it, for when the wrapper is handed to Go.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public WireGuardKeyPair(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public WireGuardKeyPair() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native String getPrivateKey();
    public final native void setPrivateKey(String v);

    public final native String getPublicKey();
    public final native void setPublicKey(String v);


    /**
     * Equal when both fields match, with null matching only null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof WireGuardKeyPair)) {
            return false;
        }
        WireGuardKeyPair that = (WireGuardKeyPair)o;
        String thisPrivateKey = getPrivateKey();
        String thatPrivateKey = that.getPrivateKey();
        if (thisPrivateKey == null) {
            if (thatPrivateKey != null)
                return false;
        } else if (!thisPrivateKey.equals(thatPrivateKey))
            return false;
        String thisPublicKey = getPublicKey();
        String thatPublicKey = that.getPublicKey();
        if (thisPublicKey == null) {
            if (thatPublicKey != null)
                return false;
        } else if (!thisPublicKey.equals(thatPublicKey))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, in the same order.
        return java.util.Arrays.hashCode(new Object[] {getPrivateKey(), getPublicKey() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("WireGuardKeyPair").append("{");
        // Prints both values as held, e.g. WireGuardKeyPair{PrivateKey:a,PublicKey:b,}; a null
        // value prints as null.
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        return b.append("}").toString();
    }
}

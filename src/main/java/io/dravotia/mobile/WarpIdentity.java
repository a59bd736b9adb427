/*
 * Wraps an object held on the native Go side, reached through a reference number, and exposes nine
 * string fields through native getters and setters. Either constructor registers the wrapper with
 * Seq, and incRefnum returns the number after adding a Go reference for it. equals, hashCode and
 * toString keep no Java-side copy of the fields. Each call reads every field again through the
 * native getters, so results follow the current Go-side values.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class WarpIdentity implements Seq.Proxy
{
    static { Mobile.touch(); }

    /**
     * Handle of the Go object; it is fixed for the wrapper's life, and every native member here
     * acts on the object it names.
     */
    public final int refnum;

    /**
     * Adds a Go reference for refnum through Seq before returning the number, for when this
     * wrapper is handed to the Go side.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an object that already exists on the Go side under refnum, rather than creating a new
     * one.
     */
    public WarpIdentity(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Creates a fresh Go object through __New and tracks the number it returns.
     */
    public WarpIdentity() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native String getDeviceID();
    public final native void setDeviceID(String v);

    public final native String getToken();
    public final native void setToken(String v);

    public final native String getLicense();
    public final native void setLicense(String v);

    public final native String getIPv4();
    public final native void setIPv4(String v);

    public final native String getIPv6();
    public final native void setIPv6(String v);

    public final native String getPrivateKey();
    public final native void setPrivateKey(String v);

    public final native String getPeerPublicKey();
    public final native void setPeerPublicKey(String v);

    public final native String getEndpoint();
    public final native void setEndpoint(String v);

    public final native String getReserved();
    public final native void setReserved(String v);


    /**
     * Compares the nine fields in a fixed order and stops at the first mismatch. Two nulls count
     * as equal, but null against a value does not. Wrappers of different Go objects that hold the
     * same field values are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof WarpIdentity)) {
            return false;
        }
        WarpIdentity that = (WarpIdentity)o;
        String thisDeviceID = getDeviceID();
        String thatDeviceID = that.getDeviceID();
        if (thisDeviceID == null) {
            if (thatDeviceID != null)
                return false;
        } else if (!thisDeviceID.equals(thatDeviceID))
            return false;
        String thisToken = getToken();
        String thatToken = that.getToken();
        if (thisToken == null) {
            if (thatToken != null)
                return false;
        } else if (!thisToken.equals(thatToken))
            return false;
        String thisLicense = getLicense();
        String thatLicense = that.getLicense();
        if (thisLicense == null) {
            if (thatLicense != null)
                return false;
        } else if (!thisLicense.equals(thatLicense))
            return false;
        String thisIPv4 = getIPv4();
        String thatIPv4 = that.getIPv4();
        if (thisIPv4 == null) {
            if (thatIPv4 != null)
                return false;
        } else if (!thisIPv4.equals(thatIPv4))
            return false;
        String thisIPv6 = getIPv6();
        String thatIPv6 = that.getIPv6();
        if (thisIPv6 == null) {
            if (thatIPv6 != null)
                return false;
        } else if (!thisIPv6.equals(thatIPv6))
            return false;
        String thisPrivateKey = getPrivateKey();
        String thatPrivateKey = that.getPrivateKey();
        if (thisPrivateKey == null) {
            if (thatPrivateKey != null)
                return false;
        } else if (!thisPrivateKey.equals(thatPrivateKey))
            return false;
        String thisPeerPublicKey = getPeerPublicKey();
        String thatPeerPublicKey = that.getPeerPublicKey();
        if (thisPeerPublicKey == null) {
            if (thatPeerPublicKey != null)
                return false;
        } else if (!thisPeerPublicKey.equals(thatPeerPublicKey))
            return false;
        String thisEndpoint = getEndpoint();
        String thatEndpoint = that.getEndpoint();
        if (thisEndpoint == null) {
            if (thatEndpoint != null)
                return false;
        } else if (!thisEndpoint.equals(thatEndpoint))
            return false;
        String thisReserved = getReserved();
        String thatReserved = that.getReserved();
        if (thisReserved == null) {
            if (thatReserved != null)
                return false;
        } else if (!thisReserved.equals(thatReserved))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields as equals, so equal identities hash alike. Any setter call
        // changes the hash, so an instance should not be changed while it sits in a hash-based
        // collection.
        return java.util.Arrays.hashCode(new Object[] {getDeviceID(), getToken(), getLicense(), getIPv4(), getIPv6(), getPrivateKey(), getPeerPublicKey(), getEndpoint(), getReserved() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Output looks like WarpIdentity{DeviceID:abc,Token:null,...,Reserved:x,}. A null field
        // prints as null, and a comma follows every field, including the last.
        b.append("WarpIdentity").append("{");
        b.append("DeviceID:").append(getDeviceID()).append(",");
        b.append("Token:").append(getToken()).append(",");
        b.append("License:").append(getLicense()).append(",");
        b.append("IPv4:").append(getIPv4()).append(",");
        b.append("IPv6:").append(getIPv6()).append(",");
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        b.append("PeerPublicKey:").append(getPeerPublicKey()).append(",");
        b.append("Endpoint:").append(getEndpoint()).append(",");
        b.append("Reserved:").append(getReserved()).append(",");
        return b.append("}").toString();
    }
}

/*
 * Single-field Go struct proxy holding a servers string. Both the getter and the setter are
 * native, so each read fetches the current Go-side value.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class LocalDNSFailure implements Seq.Proxy {
    static {
        // Forces Mobile's class initialization before any native member here is used.
        Mobile.touch();
    }
    public final int refnum;
    /**
     * The native __New allocates an empty Go value and returns its refnum, which trackGoRef then
     * binds to this proxy.
     */
    public LocalDNSFailure() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    private static native int __New();
    public final native String getServers();
    public final native void setServers(String v);
    /**
     * Compares only the servers string, fetched through the native getter on both sides. Two nulls
     * are equal, and null against a non-null value is unequal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof LocalDNSFailure)) {
            return false;
        }
        LocalDNSFailure that = (LocalDNSFailure)o;
        String thisServers = this.getServers();
        String thatServers = that.getServers();
        if (thisServers == null) {
            if (thatServers != null) {
                return false;
            }
        } else if (!thisServers.equals(thatServers)) {
            return false;
        }
        return true;
    }
    /**
     * Hashes the same single field that equals compares, so equal objects hash alike. A null
     * servers value hashes as 0 inside the array.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getServers()});
    }
    /**
     * A servers value of "a" prints as LocalDNSFailure{Servers:a,}. The comma is kept after the
     * last field, and null prints as the text null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("LocalDNSFailure").append("{");
        b.append("Servers:").append(getServers()).append(",");
        return b.append("}").toString();
    }
    public LocalDNSFailure(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
}

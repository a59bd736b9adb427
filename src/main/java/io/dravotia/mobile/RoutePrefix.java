/*
 * Proxy to a Go route prefix, with address, mask, prefix length and string form each read by a
 * native call. It exposes no setters, so values come from the Go side.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class RoutePrefix implements Seq.Proxy {
    static {
        Mobile.touch();
    }
    public final int refnum;
    /**
     * Native __New returns the refnum of a new Go value, which is then tracked for this proxy.
     */
    public RoutePrefix() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    private static native int __New();
    public native String address();
    public native String mask();
    public native int prefix();
    public native String string();
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RoutePrefix)) {
            return false;
        }
        RoutePrefix that = (RoutePrefix)o;
        return true;
    }
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    /**
     * Delegates to the native string(), so printed output is whatever Go formats rather than a
     * field listing.
     */
    @Override public String toString() {
        return string();
    }
    public RoutePrefix(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
}

/*
 * Proxy to a Go result record pairing a domain with an error string, and exposing resolved
 * addresses through addresses() as a StringIterator. The domain and error fields are native
 * getters and setters, so every read reaches the Go value.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class ResolvedDomain implements Seq.Proxy {
    static {
        Mobile.touch();
    }
    public final int refnum;
    /**
     * Native __New creates the Go value, and trackGoRef registers this proxy under the returned
     * refnum.
     */
    public ResolvedDomain() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    private static native int __New();
    /**
     * Returns a fresh iterator from native code; unlike domain and error, the addresses have no
     * setter here.
     */
    public native StringIterator addresses();
    public final native String getDomain();
    public final native String getError();
    public final native void setDomain(String v);
    public final native void setError(String v);
    /**
     * Compares domain, then error, each with null equal only to null. Addresses are not compared,
     * so two results that differ only in addresses are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ResolvedDomain)) {
            return false;
        }
        ResolvedDomain that = (ResolvedDomain)o;
        String thisDomain = this.getDomain();
        String thatDomain = that.getDomain();
        if (thisDomain == null) {
            if (thatDomain != null) {
                return false;
            }
        } else if (!thisDomain.equals(thatDomain)) {
            return false;
        }
        String thisError = this.getError();
        String thatError = that.getError();
        if (thisError == null) {
            if (thatError != null) {
                return false;
            }
        } else if (!thisError.equals(thatError)) {
            return false;
        }
        return true;
    }
    /**
     * Arrays.hashCode over the same two fields that equals compares, in the same order.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getDomain(), getError()});
    }
    /**
     * Domain "a" with no error prints ResolvedDomain{Domain:a,Error:null,}, since a null String is
     * appended as the text null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ResolvedDomain").append("{");
        b.append("Domain:").append(getDomain()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
    public ResolvedDomain(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
}

/*
 * Proxy to a Go request struct carrying a core config string plus domains appended one at a time
 * through addDomain. Fields live on the Go side, and every getter and setter is a native call.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class ResolveRequest implements Seq.Proxy {
    static {
        Mobile.touch();
    }
    public final int refnum;
    public ResolveRequest() {
        // Native __New returns a fresh Go value's refnum, which trackGoRef then binds to this
        // proxy.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    private static native int __New();
    /**
     * Not a setter: each call adds a domain. There is no getter, so added domains can't be read
     * back here.
     */
    public native void addDomain(String v);
    public final native String getCoreConfig();
    public final native void setCoreConfig(String v);
    /**
     * Only the core config takes part. Two requests with equal configs but different added domains
     * compare equal. A null config equals only a null config.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ResolveRequest)) {
            return false;
        }
        ResolveRequest that = (ResolveRequest)o;
        String thisCoreConfig = this.getCoreConfig();
        String thatCoreConfig = that.getCoreConfig();
        if (thisCoreConfig == null) {
            if (thatCoreConfig != null) {
                return false;
            }
        } else if (!thisCoreConfig.equals(thatCoreConfig)) {
            return false;
        }
        return true;
    }
    /**
     * Uses the same field as equals, keeping equal objects' hashes equal.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getCoreConfig()});
    }
    /**
     * Domains are not printed. A config of "x" gives ResolveRequest{CoreConfig:x,}, with the
     * trailing comma.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ResolveRequest").append("{");
        b.append("CoreConfig:").append(getCoreConfig()).append(",");
        return b.append("}").toString();
    }
    public ResolveRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
}

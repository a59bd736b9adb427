/*
 * Wraps a Go-side request object through a reference number, with three string fields, two boolean
 * fields and an addAPIHost call that takes a string. Construction and reference counting follow
 * the same Seq pattern as the other wrappers. equals, hashCode and toString read every field
 * afresh through the native getters on each call.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class WarpRegisterRequest implements Seq.Proxy
{
    static { Mobile.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Adopts an existing Go object under refnum; the no-argument constructor below makes a new one
     * through __New instead.
     */
    public WarpRegisterRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public WarpRegisterRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    public final native String getTunnelType();
    public final native void setTunnelType(String v);

    public final native String getProxy();
    public final native void setProxy(String v);

    public final native boolean getTLSFragment();
    public final native void setTLSFragment(boolean v);

    public final native boolean getTLSRecordFragment();
    public final native void setTLSRecordFragment(boolean v);

    public final native String getTLSFragmentFallbackDelay();
    public final native void setTLSFragmentFallbackDelay(String v);

    /**
     * Has no matching getter, so hosts passed here take no part in equals, hashCode or toString.
     */
    public native void addAPIHost(String p0);

    /**
     * Strings are compared null-safely and the two booleans by value; the method returns false at
     * the first differing field.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof WarpRegisterRequest)) {
            return false;
        }
        WarpRegisterRequest that = (WarpRegisterRequest)o;
        String thisTunnelType = getTunnelType();
        String thatTunnelType = that.getTunnelType();
        if (thisTunnelType == null) {
            if (thatTunnelType != null)
                return false;
        } else if (!thisTunnelType.equals(thatTunnelType))
            return false;
        String thisProxy = getProxy();
        String thatProxy = that.getProxy();
        if (thisProxy == null) {
            if (thatProxy != null)
                return false;
        } else if (!thisProxy.equals(thatProxy))
            return false;
        if (getTLSFragment() != that.getTLSFragment())
            return false;
        if (getTLSRecordFragment() != that.getTLSRecordFragment())
            return false;
        String thisTLSFragmentFallbackDelay = getTLSFragmentFallbackDelay();
        String thatTLSFragmentFallbackDelay = that.getTLSFragmentFallbackDelay();
        if (thisTLSFragmentFallbackDelay == null) {
            if (thatTLSFragmentFallbackDelay != null)
                return false;
        } else if (!thisTLSFragmentFallbackDelay.equals(thatTLSFragmentFallbackDelay))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The booleans are boxed into the array. Equal requests get equal hashes because the same
        // five fields feed both this method and equals.
        return java.util.Arrays.hashCode(new Object[] {getTunnelType(), getProxy(), getTLSFragment(), getTLSRecordFragment(), getTLSFragmentFallbackDelay() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("WarpRegisterRequest").append("{");
        b.append("TunnelType:").append(getTunnelType()).append(",");
        b.append("Proxy:").append(getProxy()).append(",");
        b.append("TLSFragment:").append(getTLSFragment()).append(",");
        b.append("TLSRecordFragment:").append(getTLSRecordFragment()).append(",");
        // Every field, the last one included, is followed by a comma before the closing brace.
        b.append("TLSFragmentFallbackDelay:").append(getTLSFragmentFallbackDelay()).append(",");
        return b.append("}").toString();
    }
}

/*
 * Proxy to the Go result of Instance.updateRuleSets: an int updated count and an error string.
 * Both live on the Go side, behind native getters and setters, and equality, hashing and printing
 * read them through those getters.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class RuleSetUpdateResult implements Seq.Proxy {
    static {
        Mobile.touch();
    }
    public final int refnum;
    /**
     * Native __New returns a refnum for a zero-valued Go struct, and trackGoRef binds this proxy
     * to it.
     */
    public RuleSetUpdateResult() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    private static native int __New();
    public final native String getError();
    public final native int getUpdated();
    public final native void setError(String v);
    public final native void setUpdated(int v);
    /**
     * The cheaper int check on the updated count runs first. The error string is compared only if
     * the counts match, with null equal only to null.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RuleSetUpdateResult)) {
            return false;
        }
        RuleSetUpdateResult that = (RuleSetUpdateResult)o;
        if (this.getUpdated() != that.getUpdated()) {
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
     * The updated count is autoboxed, and the field order matches equals, so equal results hash
     * equally.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getUpdated(), getError()});
    }
    /**
     * A count of 3 with no error prints RuleSetUpdateResult{Updated:3,Error:null,}, with the
     * trailing comma.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RuleSetUpdateResult").append("{");
        b.append("Updated:").append(getUpdated()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
    /**
     * Adopts a refnum already held on the Go side instead of allocating a new struct.
     */
    public RuleSetUpdateResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
}

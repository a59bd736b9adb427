/*
 * Proxy to a Go struct describing one connection for Instance.testRoute: domain, IP, port,
 * network, protocol, package name and config. Each field is stored on the Go side and reached by a
 * native getter or setter, so a value set here is what testRoute reads. equals, hashCode and
 * toString all read every field through those getters.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class RouteTestRequest implements Seq.Proxy {
    static {
        Mobile.touch();
    }
    public final int refnum;
    /**
     * Native __New allocates the Go struct and returns its refnum, which trackGoRef binds to this
     * proxy before any setter is used.
     */
    public RouteTestRequest() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    private static native int __New();
    public final native String getConfig();
    public final native String getDomain();
    public final native String getIP();
    public final native String getNetwork();
    public final native String getPackageName();
    /**
     * The one numeric field, an int.
     */
    public final native int getPort();
    public final native String getProtocol();
    public final native void setConfig(String v);
    public final native void setDomain(String v);
    public final native void setIP(String v);
    public final native void setNetwork(String v);
    public final native void setPackageName(String v);
    public final native void setPort(int v);
    public final native void setProtocol(String v);
    /**
     * Fields are checked in the order domain, IP, port, network, protocol, package name, config.
     * Any mismatch stops the comparison. Strings compare null only to null, and port uses int
     * inequality.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RouteTestRequest)) {
            return false;
        }
        // Each getter below is a native call, so a full comparison that succeeds makes fourteen of
        // them.
        RouteTestRequest that = (RouteTestRequest)o;
        String thisDomain = this.getDomain();
        String thatDomain = that.getDomain();
        if (thisDomain == null) {
            if (thatDomain != null) {
                return false;
            }
        } else if (!thisDomain.equals(thatDomain)) {
            return false;
        }
        String thisIP = this.getIP();
        String thatIP = that.getIP();
        if (thisIP == null) {
            if (thatIP != null) {
                return false;
            }
        } else if (!thisIP.equals(thatIP)) {
            return false;
        }
        // Port is a primitive, so no null handling is needed.
        if (this.getPort() != that.getPort()) {
            return false;
        }
        String thisNetwork = this.getNetwork();
        String thatNetwork = that.getNetwork();
        if (thisNetwork == null) {
            if (thatNetwork != null) {
                return false;
            }
        } else if (!thisNetwork.equals(thatNetwork)) {
            return false;
        }
        String thisProtocol = this.getProtocol();
        String thatProtocol = that.getProtocol();
        if (thisProtocol == null) {
            if (thatProtocol != null) {
                return false;
            }
        } else if (!thisProtocol.equals(thatProtocol)) {
            return false;
        }
        String thisPackageName = this.getPackageName();
        String thatPackageName = that.getPackageName();
        if (thisPackageName == null) {
            if (thatPackageName != null) {
                return false;
            }
        } else if (!thisPackageName.equals(thatPackageName)) {
            return false;
        }
        String thisConfig = this.getConfig();
        String thatConfig = that.getConfig();
        if (thisConfig == null) {
            if (thatConfig != null) {
                return false;
            }
        } else if (!thisConfig.equals(thatConfig)) {
            return false;
        }
        return true;
    }
    /**
     * Lists the fields in the same order equals checks them. Port is autoboxed to Integer for the
     * array, so equal ports add equal hashes.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getDomain(), getIP(), getPort(), getNetwork(), getProtocol(), getPackageName(), getConfig()});
    }
    /**
     * With domain "d", port 443 and the other fields null, this gives
     * RouteTestRequest{Domain:d,IP:null,Port:443,Network:null,Protocol:null,PackageName:null,Config:null,}.
     * A comma is kept after every field, including the last.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RouteTestRequest").append("{");
        b.append("Domain:").append(getDomain()).append(",");
        b.append("IP:").append(getIP()).append(",");
        b.append("Port:").append(getPort()).append(",");
        b.append("Network:").append(getNetwork()).append(",");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("PackageName:").append(getPackageName()).append(",");
        b.append("Config:").append(getConfig()).append(",");
        return b.append("}").toString();
    }
    /**
     * Wraps an existing Go value by refnum, for example one returned from native code.
     */
    public RouteTestRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
}

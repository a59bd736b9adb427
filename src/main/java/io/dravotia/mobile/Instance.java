/*
 * Java handle on a Go-side service instance, reached through go.Seq by the integer refnum.
 * Construction passes the host PlatformInterface and StartOptions to native code, which returns
 * the refnum, and the object then registers itself with Seq. Every operation (start, pause, wake,
 * close, outbound selection, stats queries, rule-set updates, VPN challenge handling) is a native
 * call keyed by that refnum. Group, selector and mode queries return iterator objects instead of
 * collections.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

public final class Instance implements Seq.Proxy {
    static {
        Mobile.touch();
    }
    /**
     * Identifies the Go object on the other side; it is final, so one proxy always maps to one Go
     * reference.
     */
    public final int refnum;
    /**
     * The native call builds the Go instance and returns its refnum. trackGoRef then ties this
     * proxy to that reference, so it must run after the field is set.
     */
    public Instance(PlatformInterface platformInterface, StartOptions startOptions) {
        this.refnum = __NewInstance(platformInterface, startOptions);
        Seq.trackGoRef(refnum, this);
    }
    private static native int __NewInstance(PlatformInterface platformInterface, StartOptions startOptions);
    public native void autoSelectorAction(String selector, String action, String outbound);
    public native void cancelVPNChallenge(String profileID, String challengeID);
    public native String clashMode();
    public native StringIterator clashModeList();
    public native void close();
    public native OutboundGroupIterator groups();
    public native LocalDNSFailure localDNSFailure();
    public native boolean needWIFIState();
    public native TrafficReader newTrafficReader(String selector);
    public native void pause();
    public native AutoSelectorStatusIterator queryAutoSelectors();
    public native long queryOutboundStats(String outbound, String kind);
    public native void resetNetwork();
    public native void selectOutbound(String groupTag, String outboundTag);
    public native void setClashMode(String mode);
    public native void start();
    public native void startServiceTest(TestRequest request, ServiceTestHandler handler);
    public native StatusMessage status();
    public native void submitVPNChallenge(String profileID, String challengeID, String response);
    public native String testRoute(RouteTestRequest request);
    public native RuleSetUpdateResult updateRuleSets();
    public native void updateWIFIState();
    public native void urlTestGroup(String groupTag);
    public native String vpnStatus(int requirement);
    public native void wake();
    public native boolean watchVPNStatus(VPNStatusListener listener);
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Instance)) {
            return false;
        }
        Instance that = (Instance)o;
        return true;
    }
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    /**
     * Adds a Go-side reference held by this proxy and hands back the same refnum, for passing this
     * object into Go.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Instance").append("{");
        return b.append("}").toString();
    }
    /**
     * Wraps a refnum that already exists instead of creating a new Go instance, and registers it
     * the same way as the other constructor.
     */
    public Instance(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
}

/*
 * Three flags for the bridge kinds that a member needs.
 */
package io.nekohasekai.sagernet.outbound.config;

public final class MemberBridges {
    private final boolean singToXray;
    private final boolean xrayToSing;
    private final boolean xrayFullConfig;

    public MemberBridges(boolean singToXray, boolean xrayToSing, boolean xrayFullConfig) {
        this.singToXray = singToXray;
        this.xrayToSing = xrayToSing;
        this.xrayFullConfig = xrayFullConfig;
    }

    /**
     * Counts the flags that are true. For example, singToXray=true, xrayToSing=false and
     * xrayFullConfig=true give 2.
     */
    public final int getCount() {
        return (singToXray ? 1 : 0) + (xrayToSing ? 1 : 0) + (xrayFullConfig ? 1 : 0);
    }

    public final boolean getSingToXray() {
        return singToXray;
    }

    public final boolean getXrayFullConfig() {
        return xrayFullConfig;
    }

    public final boolean getXrayToSing() {
        return xrayToSing;
    }
}

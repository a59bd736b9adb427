/*
 * Mutable tally filled in while a chain is scanned. It counts hops, Xray hops, extra cores, Xray
 * full configs and core transitions, and records a custom-full-config flag. Each setter simply
 * overwrites its field, so any counting is done by the caller.
 */
package io.nekohasekai.sagernet.outbound.config;

final class ChainScan {
    private int hopCount;
    private int xrayHopCount;
    private int extraCoreCount;
    /**
     * -1 means that no position has been recorded yet. It is the only default that differs from
     * zero or false.
     */
    private int extraCoreIdx = -1;
    private int xrayFullConfigCount;
    /**
     * -1 likewise marks that no position has been recorded.
     */
    private int xrayFullConfigIdx = -1;
    private int coreTransitions;
    private boolean hasCustomFullConfig;

    public ChainScan() {
    }

    public final int getCoreTransitions() {
        return this.coreTransitions;
    }

    public final int getExtraCoreCount() {
        return this.extraCoreCount;
    }

    public final int getExtraCoreIdx() {
        return this.extraCoreIdx;
    }

    public final boolean getHasCustomFullConfig() {
        return this.hasCustomFullConfig;
    }

    public final int getHopCount() {
        return this.hopCount;
    }

    public final int getXrayFullConfigCount() {
        return this.xrayFullConfigCount;
    }

    public final int getXrayFullConfigIdx() {
        return this.xrayFullConfigIdx;
    }

    public final int getXrayHopCount() {
        return this.xrayHopCount;
    }

    public final void setCoreTransitions(int coreTransitions) {
        this.coreTransitions = coreTransitions;
    }

    public final void setExtraCoreCount(int extraCoreCount) {
        this.extraCoreCount = extraCoreCount;
    }

    public final void setExtraCoreIdx(int extraCoreIdx) {
        this.extraCoreIdx = extraCoreIdx;
    }

    public final void setHasCustomFullConfig(boolean hasCustomFullConfig) {
        this.hasCustomFullConfig = hasCustomFullConfig;
    }

    public final void setHopCount(int hopCount) {
        this.hopCount = hopCount;
    }

    public final void setXrayFullConfigCount(int xrayFullConfigCount) {
        this.xrayFullConfigCount = xrayFullConfigCount;
    }

    public final void setXrayFullConfigIdx(int xrayFullConfigIdx) {
        this.xrayFullConfigIdx = xrayFullConfigIdx;
    }

    public final void setXrayHopCount(int xrayHopCount) {
        this.xrayHopCount = xrayHopCount;
    }
}

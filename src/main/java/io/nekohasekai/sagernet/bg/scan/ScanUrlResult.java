/*
 * URL test outcome for one outbound tag, holding its latency in milliseconds and an error text,
 * all stored exactly as passed.
 */
package io.nekohasekai.sagernet.bg.scan;

import org.jetbrains.annotations.NotNull;

public final class ScanUrlResult {
    @NotNull public final String outboundTag;
    public final int latencyMs;
    @NotNull public final String error;
    public ScanUrlResult(@NotNull String outboundTag, int latencyMs, @NotNull String error) {
        this.outboundTag = outboundTag;
        this.latencyMs = latencyMs;
        this.error = error;
    }
}

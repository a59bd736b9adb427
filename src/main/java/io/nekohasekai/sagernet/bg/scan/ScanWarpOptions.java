/*
 * Holds configuration JSON text, an attempt count and a timeout in milliseconds, stored as given
 * with no range check.
 */
package io.nekohasekai.sagernet.bg.scan;

import org.jetbrains.annotations.NotNull;

public final class ScanWarpOptions {
    @NotNull
    public final String configJson;
    public final int attempts;
    public final int timeoutMs;

    public ScanWarpOptions(@NotNull String configJson, int attempts, int timeoutMs) {
        this.configJson = configJson;
        this.attempts = attempts;
        this.timeoutMs = timeoutMs;
    }
}

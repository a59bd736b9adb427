/*
 * Pairs a DNS protocol name with its JSON configuration text; both are required non-null and
 * stored unchanged.
 */
package io.nekohasekai.sagernet.bg.scan;

import org.jetbrains.annotations.NotNull;

public final class ScanDnsOptions {
    @NotNull public final String protocol;
    @NotNull public final String configJson;

    public ScanDnsOptions(@NotNull String protocol, @NotNull String configJson) {
        this.protocol = protocol;
        this.configJson = configJson;
    }

}

/*
 * Result of a network check: whether the network is up, an error text and the list of system
 * resolver strings. All three are stored as given, with no copy.
 */
package io.nekohasekai.sagernet.bg.scan;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ScanNetworkCheck {

    public final boolean up;
    @NotNull public final String error;
    @NotNull public final List<String> systemResolvers;

    public ScanNetworkCheck(boolean up, @NotNull String error, @NotNull List<String> systemResolvers) {
        this.up = up;
        this.error = error;
        this.systemResolvers = systemResolvers;
    }

}

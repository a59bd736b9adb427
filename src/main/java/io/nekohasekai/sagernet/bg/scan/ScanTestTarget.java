/*
 * Address and port pair for a test target; the address is required non-null and the port is not
 * range-checked.
 */
package io.nekohasekai.sagernet.bg.scan;

import org.jetbrains.annotations.NotNull;

public final class ScanTestTarget {

    @NotNull public final String address;
    public final int port;

    public ScanTestTarget(@NotNull String address, int port) {
        this.address = address;
        this.port = port;
    }

}

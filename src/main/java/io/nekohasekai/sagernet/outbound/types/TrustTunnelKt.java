/*
 * Holds the fixed list of congestion-control names offered for TrustTunnel outbounds and returns
 * it through a getter.
 */
package io.nekohasekai.sagernet.outbound.types;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TrustTunnelKt {

    /**
     * The empty first entry is a selectable value alongside the named algorithms, so code must not
     * treat an empty string as invalid.
     */
    private static final List<String> trustTunnelCongestionControls = CollectionsKt.listOf("", "bbr", "cubic", "reno", "bbr_standard", "bbr2", "bbr_variant");

    public static final List<String> getTrustTunnelCongestionControls() {
        return trustTunnelCongestionControls;
    }
}

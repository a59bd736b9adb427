/*
 * Fixed endpoint and port presets for scanning WARP targets. It has address ranges and ports for
 * WireGuard and for MASQUE, plus three junk-related integers. The constructor is private and
 * INSTANCE is the only instance, so these values are read directly as statics.
 */
package io.nekohasekai.sagernet.scan;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class WarpPresets {

    public static final WarpPresets INSTANCE = new WarpPresets();
    /**
     * The list mixes IPv4 CIDR blocks with IPv6 /64 prefixes, so anything that consumes it must
     * handle both address families.
     */
    public static final List<String> WIREGUARD_RANGES = CollectionsKt.listOf("162.159.192.0/24", "162.159.193.0/24", "162.159.195.0/24", "188.114.96.0/22", "2606:4700:d0::/64", "2606:4700:d1::/64");
    public static final List<Integer> WIREGUARD_PORTS = CollectionsKt.listOf(2408, 500, 1701, 4500);
    /**
     * This is a wider port list. Every port in WIREGUARD_PORTS (2408, 500, 1701, 4500) also
     * appears here.
     */
    public static final List<Integer> WIREGUARD_ALL_PORTS = CollectionsKt.listOf(500, 854, 859, 864, 878, 880, 890, 891, 894, 903, 908, 928, 934, 939, 942, 943, 945, 946, 955, 968, 987, 988, 1002, 1010, 1014, 1018, 1070, 1074, 1180, 1387, 1701, 1843, 2371, 2408, 2506, 3138, 3476, 3581, 3854, 4177, 4198, 4233, 4500, 5279, 5956, 7103, 7152, 7156, 7281, 7559, 8319, 8742, 8854, 8886);
    /**
     * Unlike the WireGuard ranges, the IPv6 entries here are single addresses, not prefixes, while
     * the IPv4 entries are still /24 blocks.
     */
    public static final List<String> MASQUE_ENDPOINTS = CollectionsKt.listOf("162.159.198.0/24", "162.159.199.0/24", "2606:4700:103::1", "2606:4700:103::2", "2606:4700:104::1", "2606:4700:104::2");
    public static final List<Integer> MASQUE_PORTS = CollectionsKt.listOf(443, 500, 1701, 4500, 4443, 8443, 8095);
    public static final int JUNK_COUNT = 4;
    /**
     * JUNK_MIN and JUNK_MAX give the bounds 40 and 70. JUNK_MIN must stay at or below JUNK_MAX for
     * the bounds to make sense together.
     */
    public static final int JUNK_MIN = 40;
    public static final int JUNK_MAX = 70;

    private WarpPresets() {
    }
}

/*
 * Three resolver flavors, Dnstt, MasterDns and Xdns, with their Kotlin entries list cached once at
 * class load.
 */
package io.nekohasekai.sagernet.outbound.common;

import kotlin.enums.EnumEntries;

public enum ResolverFlavor {
    Dnstt,
    MasterDns,
    Xdns;

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

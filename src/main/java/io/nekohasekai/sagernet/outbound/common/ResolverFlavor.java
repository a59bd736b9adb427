package io.nekohasekai.sagernet.outbound.common;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum ResolverFlavor {
    Dnstt,
    MasterDns,
    Xdns;

    /**
     * Built once from values(); every getEntries call returns this same list.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

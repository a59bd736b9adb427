package io.nekohasekai.sagernet.outbound.common;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum XrayLegProtection {
    Verified,
    Unverified,
    Plain;

    /**
     * Built once from values(); every getEntries call returns this same list.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

/*
 * Four security levels in declaration order, Unknown through Secure, with their Kotlin entries
 * list cached once from values().
 */
package io.nekohasekai.sagernet.outbound;

import kotlin.enums.EnumEntries;

public enum SecurityLevel {
    Unknown,
    None,
    Weak,
    Secure;

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

/*
 * Four log severities, DEBUG, INFO, WARN and ERROR, with a Kotlin entries list built once from
 * values().
 */
package io.nekohasekai.sagernet.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LogLevel {
    DEBUG, INFO, WARN, ERROR;

    private static final EnumEntries<LogLevel> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<LogLevel> getEntries() {
        return ENTRIES;
    }
}

package io.nekohasekai.sagernet.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum LogLevel {
    DEBUG, INFO, WARN, ERROR;

    private static final EnumEntries<LogLevel> ENTRIES = new EnumEntriesList<>(values());

    public static EnumEntries<LogLevel> getEntries() {
        return ENTRIES;
    }
}

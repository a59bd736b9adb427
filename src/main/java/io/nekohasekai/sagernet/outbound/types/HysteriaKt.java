package io.nekohasekai.sagernet.outbound.types;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class HysteriaKt {

    public static final int HYSTERIA_V1_DEFAULT_UP_MBPS = 10;

    public static final int HYSTERIA_V1_DEFAULT_DOWN_MBPS = 50;

    private static final List<String> hysteriaBBRProfiles = CollectionsKt.listOf(new String[]{"standard",
            "conservative", "aggressive"});

    @NotNull
    public static final List<String> getHysteriaBBRProfiles() {
        return hysteriaBBRProfiles;
    }

    private static final List<String> hysteriaObfsTypes = CollectionsKt.listOf(new String[]{"salamander",
            "gecko"});

    @NotNull
    public static final List<String> getHysteriaObfsTypes() {
        return hysteriaObfsTypes;
    }

    @NotNull
    static final String hysteriaObfsType(@NotNull String value) {
        // Trims and lowercases with Locale.ROOT, so " None " and "PLAIN" both yield "". Other
        // values are returned lowercased without checking them against hysteriaObfsTypes.
        String value1 = StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
        return value1.equals("none") || value1.equals("plain") ? "" : value1;
    }
}

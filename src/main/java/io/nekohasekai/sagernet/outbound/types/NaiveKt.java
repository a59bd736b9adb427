/*
 * Holds the four congestion-control names offered for this outbound and returns that same list
 * instance from its getter.
 */
package io.nekohasekai.sagernet.outbound.types;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class NaiveKt {

    private static final List<String> naiveCongestionControls = CollectionsKt.listOf(new String[]{"bbr",
            "bbr2", "cubic", "reno"});

    @NotNull
    public static final List<String> getNaiveCongestionControls() {
        return naiveCongestionControls;
    }
}

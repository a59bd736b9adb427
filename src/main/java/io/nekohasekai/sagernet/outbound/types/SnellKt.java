/*
 * Holds the mode and network choice lists for this outbound. Each begins with the empty string as
 * a selectable entry before the named values, and the getters return these same list instances.
 */
package io.nekohasekai.sagernet.outbound.types;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class SnellKt {

    private static final List<String> snellV6Modes = CollectionsKt.listOf(new String[]{"", "default",
            "unshaped", "unsafe-raw"});

    @NotNull
    public static final List<String> getSnellV6Modes() {
        return snellV6Modes;
    }

    private static final List<String> snellNetworks = CollectionsKt.listOf(new String[]{"", "tcp", "udp"});

    @NotNull
    public static final List<String> getSnellNetworks() {
        return snellNetworks;
    }
}

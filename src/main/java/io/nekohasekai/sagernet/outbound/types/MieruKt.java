/*
 * Holds the transport and multiplexing choice lists for this outbound. The multiplexing list
 * begins with an empty entry, and a second list extends it with one more level.
 */
package io.nekohasekai.sagernet.outbound.types;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class MieruKt {

    private static final List<String> mieruTransports = CollectionsKt.listOf(new String[]{"TCP", "UDP"});

    @NotNull
    public static final List<String> getMieruTransports() {
        return mieruTransports;
    }

    private static final List<String> mieruMultiplexing = CollectionsKt.listOf(new String[]{"",
            "MULTIPLEXING_OFF", "MULTIPLEXING_LOW", "MULTIPLEXING_MIDDLE", "MULTIPLEXING_HIGH"});

    @NotNull
    public static final List<String> getMieruMultiplexing() {
        return mieruMultiplexing;
    }

    /**
     * Must stay below mieruMultiplexing. Static fields initialize in textual order, so moving this
     * line earlier would pass null to plus.
     */
    static final List<String> mieruMultiplexingLevels = CollectionsKt.plus(mieruMultiplexing,
            "MULTIPLEXING_DEFAULT");
}

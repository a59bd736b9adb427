/*
 * Lists three mux protocol names and sets the custom mux state constant to 3.
 */
package io.nekohasekai.sagernet.outbound.common;

import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsKt;

public final class MultiplexKt {
    static final List<String> MUX_PROTOCOLS = CollectionsKt__CollectionsKt.listOf("smux", "yamux", "h2mux");

    public static final int MUX_CUSTOM = 3;
}

/*
 * Holds a package-visible list of the three HTTP version strings "0", "2" and "3".
 */
package io.nekohasekai.sagernet.outbound.types;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class MasqueKt {

    static final List<String> masqueHttpVersions = CollectionsKt.listOf(new String[]{"0", "2",
            "3"});
}

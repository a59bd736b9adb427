/*
 * Immutable pairing of hop ids with a ChainGroup. The list is stored as given, so later changes to
 * it show through getHopIds.
 */
package io.nekohasekai.sagernet.outbound.config;

import java.util.List;

public final class RouteOutboundGroup {

    private final List<Long> hopIds;
    private final ChainGroup group;

    public RouteOutboundGroup(List<Long> list, ChainGroup chainGroup) {
        this.hopIds = list;
        this.group = chainGroup;
    }

    public final ChainGroup getGroup() {
        return group;
    }

    public final List<Long> getHopIds() {
        return hopIds;
    }
}

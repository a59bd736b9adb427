/*
 * Immutable description of a selector group: its id and name, landing and front proxy ids
 * alongside matching Outbound objects, and its members. SelectorStore.NONE returns null instead of
 * an instance.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.Outbound;

import java.util.List;

public final class SelectorGroup {

    public final long id;
    public final String name;
    public final long landingProxyId;
    public final long frontProxyId;
    public final Outbound landingProxy;
    public final Outbound frontProxy;
    /**
     * Stored as passed in without copying, so whether the list can change depends on the caller.
     */
    public final List<SelectorMember> members;

    public SelectorGroup(long id, String name, long landingProxyId, long frontProxyId, Outbound landingProxy, Outbound frontProxy, List<SelectorMember> members) {
        this.id = id;
        this.name = name;
        this.landingProxyId = landingProxyId;
        this.frontProxyId = frontProxyId;
        this.landingProxy = landingProxy;
        this.frontProxy = frontProxy;
        this.members = members;
    }
}

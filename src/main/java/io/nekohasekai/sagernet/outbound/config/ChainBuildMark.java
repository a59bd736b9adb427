/*
 * Takes a snapshot of how far a shared BuildState has grown, so that a failed chain-building
 * attempt can be undone with rollback(). The constructor records the size of each list and
 * collection in the state, the current set of ECH resolver keys, the Xray config reference and the
 * Xray-needed flag. rollback() cuts every recorded collection back to its saved size, removes
 * resolver keys added since the snapshot, restores the two scalar values and clears the error
 * text. The mark must be taken before the attempt starts.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.json.JsonObject;

import java.util.HashSet;
import java.util.List;

/**
 * Undo works only if the state's lists were appended to since the mark; entries changed in place
 * below the saved size are left as they are.
 */
final class ChainBuildMark {
    private final BuildState state;
    private final int outbounds;
    private final int endpoints;
    private final int xrayOutbounds;
    private final int xrayIngressTags;
    private final int singIngressTags;
    private final int singToXrayBridges;
    private final int xrayToSingBridges;
    private final int echQueryNames;
    private final int dnsTunnelDomains;
    private final HashSet<String> echResolvers;
    private final JsonObject xrayConfig;
    private final boolean isXrayNeeded;

    public ChainBuildMark(BuildState state) {
        this.state = state;
        this.outbounds = this.state.getOutbounds().getSize();
        this.endpoints = this.state.getEndpoints().getSize();
        this.xrayOutbounds = this.state.getXrayOutbounds().getSize();
        this.xrayIngressTags = this.state.getXrayIngressTags().size();
        this.singIngressTags = this.state.getSingIngressTags().size();
        this.singToXrayBridges = this.state.getSingToXrayBridges().size();
        this.xrayToSingBridges = this.state.getXrayToSingBridges().size();
        this.echQueryNames = this.state.getEchQueryNames().size();
        this.dnsTunnelDomains = this.state.getDnsTunnelDomains().size();
        // The key set is copied, so keys added later do not leak into the saved set.
        this.echResolvers = new HashSet<>(this.state.getEchResolvers().keySet());
        this.xrayConfig = this.state.getXrayConfig();
        this.isXrayNeeded = this.state.isXrayNeeded();
    }

    /**
     * Drops elements from the tail until the list holds size items. For example, a list with 5
     * items and a saved size of 3 loses its last 2 items. A list already at or below size is left
     * unchanged.
     */
    private final void truncate(List<?> list, int size) {
        while (list.size() > size) {
            list.remove(list.size() - 1);
        }
    }

    public final void rollback() {
        this.state.getOutbounds().truncate(this.outbounds);
        this.state.getEndpoints().truncate(this.endpoints);
        this.state.getXrayOutbounds().truncate(this.xrayOutbounds);
        truncate(this.state.getXrayIngressTags(), this.xrayIngressTags);
        truncate(this.state.getSingIngressTags(), this.singIngressTags);
        truncate(this.state.getSingToXrayBridges(), this.singToXrayBridges);
        truncate(this.state.getXrayToSingBridges(), this.xrayToSingBridges);
        truncate(this.state.getEchQueryNames(), this.echQueryNames);
        truncate(this.state.getDnsTunnelDomains(), this.dnsTunnelDomains);
        // Only keys added since the mark are removed; entries that are kept keep their current
        // values.
        this.state.getEchResolvers().keySet().retainAll(this.echResolvers);
        // Restores the object reference held at the mark.
        this.state.setXrayConfig(this.xrayConfig);
        this.state.setXrayNeeded(this.isXrayNeeded);
        // Clears any error message recorded by the attempt being undone.
        this.state.setError("");
    }
}

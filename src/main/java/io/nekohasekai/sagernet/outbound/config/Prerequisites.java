/*
 * Mutable holder for DNS domain selectors, conditional DNS entries, IP CIDR lists, an id-to-string
 * outbound map, route outbound groups and rule sets, plus two flags. Every getter returns the live
 * collection rather than a copy, so callers fill and read the same instances. The collection
 * fields are final, and only the two booleans have setters.
 */
package io.nekohasekai.sagernet.outbound.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.Triple;

public final class Prerequisites {

    private final DomainSelectors directDns = new DomainSelectors();
    private final DomainSelectors proxyDns = new DomainSelectors();
    /**
     * Raw Triple, so the compiler does not check element types and readers must cast each
     * component.
     */
    private final ArrayList<Triple> conditionalDns = new ArrayList<>();
    private final ArrayList<String> directIpCidrs = new ArrayList<>();
    private final ArrayList<String> bypassedPrivateRanges = new ArrayList<>();
    /**
     * HashMap iteration order is unspecified, so code must not rely on the order of outbound
     * entries.
     */
    private final HashMap<Long, String> outboundMap = new HashMap<>();
    private final ArrayList<RouteOutboundGroup> routeOutboundGroups = new ArrayList<>();
    /**
     * LinkedHashMap keeps rule sets in insertion order, and re-putting an existing key keeps its
     * original position.
     */
    private final LinkedHashMap<String, String> ruleSets = new LinkedHashMap<>();
    /**
     * Both flags are false until a setter changes them.
     */
    private boolean needDirectDnsRules;
    private boolean needProxyDnsRules;

    public final ArrayList<String> getBypassedPrivateRanges() {
        return bypassedPrivateRanges;
    }

    public final ArrayList<Triple> getConditionalDns() {
        return conditionalDns;
    }

    public final DomainSelectors getDirectDns() {
        return directDns;
    }

    public final ArrayList<String> getDirectIpCidrs() {
        return directIpCidrs;
    }

    public final boolean getNeedDirectDnsRules() {
        return needDirectDnsRules;
    }

    public final boolean getNeedProxyDnsRules() {
        return needProxyDnsRules;
    }

    public final HashMap<Long, String> getOutboundMap() {
        return outboundMap;
    }

    public final DomainSelectors getProxyDns() {
        return proxyDns;
    }

    public final ArrayList<RouteOutboundGroup> getRouteOutboundGroups() {
        return routeOutboundGroups;
    }

    public final LinkedHashMap<String, String> getRuleSets() {
        return ruleSets;
    }

    public final void setNeedDirectDnsRules(boolean needDirectDnsRules) {
        this.needDirectDnsRules = needDirectDnsRules;
    }

    public final void setNeedProxyDnsRules(boolean needProxyDnsRules) {
        this.needProxyDnsRules = needProxyDnsRules;
    }
}

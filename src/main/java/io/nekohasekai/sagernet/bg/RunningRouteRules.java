/*
 * Holds route rule origins, a string-to-string map of outbound names and a numeric route id as one
 * value; the list and map references are stored as passed, so later changes to them show through
 * the getters.
 */
package io.nekohasekai.sagernet.bg;

import io.nekohasekai.sagernet.outbound.config.RouteRuleOrigin;

import java.util.List;
import java.util.Map;

public final class RunningRouteRules {

    private final List<RouteRuleOrigin> origins;
    private final Map<String, String> outboundNames;
    private final long routeId;

    public RunningRouteRules(
            List<RouteRuleOrigin> origins,
            Map<String, String> outboundNames,
            long routeId
    ) {
        this.origins = origins;
        this.outboundNames = outboundNames;
        this.routeId = routeId;
    }

    public final List<RouteRuleOrigin> getOrigins() {
        return origins;
    }

    public final Map<String, String> getOutboundNames() {
        return outboundNames;
    }

    public final long getRouteId() {
        return routeId;
    }
}

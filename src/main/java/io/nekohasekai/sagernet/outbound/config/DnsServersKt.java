/*
 * Builds the domain-resolver object that points at the "dns-direct" server.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.BuildContext;
import io.nekohasekai.sagernet.outbound.json.JsonKt;
import io.nekohasekai.sagernet.outbound.json.JsonObject;

import kotlin.Pair;

public final class DnsServersKt {
    /**
     * The strategy comes from the context's directDomainStrategy(), so the setting for direct DNS
     * applies wherever this object is used.
     */
    public static final JsonObject directDomainResolver(BuildContext ctx) {
        return JsonKt.jsonObjectOf(
                new Pair<>("server", "dns-direct"),
                new Pair<>("strategy", ctx.directDomainStrategy()));
    }
}

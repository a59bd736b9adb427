/*
 * Builds the two JSON objects for a local SOCKS inbound that bridges traffic between cores, one in
 * each core's schema, from the same BridgeConfig host, port and auth string.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.json.JsonArray;
import io.nekohasekai.sagernet.outbound.json.JsonKt;
import io.nekohasekai.sagernet.outbound.json.JsonObject;

import kotlin.Pair;

public final class ChainBuilderKt {
    /**
     * Uses the type, listen_port and users keys, and puts the auth value in both username and
     * password.
     */
    public static final JsonObject socksBridgeInbound(String tag, BridgeConfig bridge) {
        return JsonKt.jsonObjectOf(
                new Pair("type", "socks"),
                new Pair("tag", tag),
                new Pair("listen", bridge.getHost()),
                new Pair("listen_port", bridge.getPort()),
                new Pair("users", JsonArray.Companion.of(
                        JsonKt.jsonObjectOf(
                                new Pair("username", bridge.getAuth()),
                                new Pair("password", bridge.getAuth())))));
    }

    /**
     * Uses the Xray layout of protocol, port and a settings block with password auth, UDP turned
     * on, and the auth value as both user and pass.
     */
    public static final JsonObject xraySocksInbound(String tag, BridgeConfig bridge) {
        return JsonKt.jsonObjectOf(
                new Pair("tag", tag),
                new Pair("listen", bridge.getHost()),
                new Pair("port", bridge.getPort()),
                new Pair("protocol", "socks"),
                new Pair("settings", JsonKt.jsonObjectOf(
                        new Pair("auth", "password"),
                        new Pair("udp", Boolean.TRUE),
                        new Pair("accounts", JsonArray.Companion.of(
                                JsonKt.jsonObjectOf(
                                        new Pair("user", bridge.getAuth()),
                                        new Pair("pass", bridge.getAuth())))))));
    }
}

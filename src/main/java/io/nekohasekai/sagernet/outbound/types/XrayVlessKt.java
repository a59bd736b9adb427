/*
 * Holds the two flow names offered for Xray VLESS outbounds and shares them through a single
 * getter.
 */
package io.nekohasekai.sagernet.outbound.types;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class XrayVlessKt {

    private static final List<String> xrayFlows = CollectionsKt.listOf("xtls-rprx-vision", "xtls-rprx-vision-udp443");

    public static final List<String> getXrayFlows() {
        return xrayFlows;
    }
}

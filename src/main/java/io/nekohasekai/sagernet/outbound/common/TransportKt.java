/*
 * Transport tables and helpers: six sing-box transport names, per-type option key lists, a
 * type-string normalizer, and a QUIC-specific trim of TLS settings.
 */
package io.nekohasekai.sagernet.outbound.common;

import io.nekohasekai.sagernet.outbound.json.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt__CollectionsKt;
import kotlin.collections.MapsKt__MapsKt;
import kotlin.text.StringsKt;

public final class TransportKt {
    private static final List<String> SING_BOX_TRANSPORTS = CollectionsKt__CollectionsKt.listOf("tcp", "ws", "httpupgrade", "http", "grpc", "quic");
    /**
     * tcp has no entry, so looking it up returns null, while quic maps to an empty key list.
     */
    static final Map<String, List<String>> TRANSPORT_KEYS = MapsKt__MapsKt.mapOf(TuplesKt.to("http", CollectionsKt__CollectionsKt.listOf("host", "path", "method", "headers", "idle_timeout", "ping_timeout")), TuplesKt.to("ws", CollectionsKt__CollectionsKt.listOf("path", "headers", "max_early_data", "early_data_header_name")), TuplesKt.to("quic", CollectionsKt__CollectionsKt.emptyList()), TuplesKt.to("grpc", CollectionsKt__CollectionsKt.listOf("service_name", "idle_timeout", "ping_timeout", "permit_without_stream")), TuplesKt.to("httpupgrade", CollectionsKt__CollectionsKt.listOf("host", "path", "headers")));

    public static final List<String> getSING_BOX_TRANSPORTS() {
        return SING_BOX_TRANSPORTS;
    }

    public static final String singBoxTransportType(String type) {
        CharSequence trimmed = (CharSequence) StringsKt.trim(type).toString();
        String lowerCase = trimmed.toString();
        // Locale.ROOT keeps the result independent of the device locale; for example " WebSocket "
        // trims, lowercases and becomes "ws", and " GRPC" becomes "grpc".
        String item = lowerCase.toLowerCase(Locale.ROOT);
        return item.equals("websocket") ? "ws" : item;
    }

    public static final JsonObject tlsForTransport(JsonObject tls, String transportType) {
        // For QUIC, drop the uTLS settings unless REALITY is configured.
        if (!transportType.equals("quic")) return tls;
        boolean reality = tls.contains("reality");
        boolean utls = tls.contains("utls");
        // For quic, tls is returned as is when reality is present or utls is absent; only utls
        // without reality reaches the removal below.
        if (reality || !utls) return tls;
        JsonObject gated = tls.copy();
        gated.remove("utls");
        return gated;
    }
}

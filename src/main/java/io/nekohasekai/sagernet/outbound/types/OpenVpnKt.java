/*
 * Holds network and tunnel-DNS option values, plus helpers that read settings from JSON. ovpnKeep
 * is the shared gate: it keeps every value unless ParseDiag is active, and then defers to
 * ParseDiagKt.acceptOptional. The other two helpers run check on each value before consulting the
 * gate, so check runs even when diagnostics are off.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.outbound.json.JsonObject;
import io.nekohasekai.sagernet.validation.ParseDiag;
import io.nekohasekai.sagernet.validation.ParseDiagKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class OpenVpnKt {

    public static final String TUNNEL_DNS_NONE = "none";

    public static final String TUNNEL_DNS_PREFER = "prefer";

    public static final String TUNNEL_DNS_STRICT = "strict";

    /**
     * The empty string is one of the listed network choices, next to the named ones.
     */
    private static final List<String> OPENVPN_NETWORKS = CollectionsKt.listOf(new String[]{"", "udp",
            "udp4", "udp6", "tcp", "tcp4", "tcp6"});

    @NotNull
    public static final List<String> getOPENVPN_NETWORKS() {
        return OPENVPN_NETWORKS;
    }

    static final boolean ovpnKeep(String key, String detail, String value) {
        return !ParseDiag.active() || ParseDiagKt.acceptOptional(key, detail, value);
    }

    /**
     * Trims each entry and drops empty ones before check runs. The rest are kept only if ovpnKeep
     * accepts them, all reported under the same key, so [" udp ", ""] yields ["udp"] when
     * diagnostics are off.
     */
    static final List<String> ovpnKeepItems(String key, List<String> array, Function1<? super String, String> check) {
        ArrayList<String> result = new ArrayList<>();

        for (String s : array) {
            String item = StringsKt.trim(s).toString();
            if (item.length() > 0 && ovpnKeep(key, check.invoke(item), item)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * jsonKey selects the JSON field, while key is the name reported to diagnostics. Unlike
     * ovpnKeepItems, this does not trim the value.
     */
    static final String ovpnReadChecked(JsonObject json, String jsonKey, String key, String def0, Function1<? super String, String> check) {
        if (!json.contains(jsonKey)) {
            return def0;
        } else {
            String v = json.string(jsonKey);
            if (!ovpnKeep(key, check.invoke(v), v)) {
                return def0;
            } else {
                return v;
            }
        }
    }
}

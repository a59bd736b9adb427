/*
 * Reads one optional setting from a JsonObject. The default is returned when the key is absent, or
 * during parse diagnostics when the check's result is rejected by ParseDiagKt.acceptOptional.
 * Outside diagnostics, && short-circuits, so check is never called and the stored value comes back
 * unchecked.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.outbound.json.JsonObject;
import io.nekohasekai.sagernet.validation.ParseDiag;
import io.nekohasekai.sagernet.validation.ParseDiagKt;

import kotlin.jvm.functions.Function1;

public final class OpenConnectKt {

    static final String ocReadChecked(JsonObject json, String key, String def0, Function1<? super String, String> check) {
        if (!json.contains(key)) {
            return def0;
        } else {
            String v = json.string(key);
            if (ParseDiag.active() && !ParseDiagKt.acceptOptional(key,
                    check.invoke(v), v)) {
                return def0;
            } else {
                return v;
            }
        }
    }

    /**
     * The integer is checked as decimal text, so 443 reaches check as "443". A rejected value
     * yields def0, not the stored number.
     */
    static final int ocReadCheckedInt(JsonObject json, String key, int def0, Function1<? super String, String> check) {
        if (!json.contains(key)) {
            return def0;
        } else {
            int v = json.int_(key);
            String text = String.valueOf(v);
            if (ParseDiag.active() && !ParseDiagKt.acceptOptional(key,
                    check.invoke(text), text)) {
                return def0;
            } else {
                return v;
            }
        }
    }
}

/*
 * Checks the text of a custom config and returns a translated error message, or an empty string
 * when it passes. The text must first be a JSON object. If it is not, a hint is appended when the
 * text contains JSON comments. Only then is it parsed and checked for the keys that each kind
 * requires.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.outbound.json.JsonArray;
import io.nekohasekai.sagernet.outbound.json.JsonInput;
import io.nekohasekai.sagernet.outbound.json.JsonObject;
import io.nekohasekai.sagernet.outbound.json.JsonValues;
import io.nekohasekai.sagernet.validation.Empty;
import io.nekohasekai.sagernet.validation.Validation;
import io.nekohasekai.sagernet.validation.ValidationKt;

import kotlin.text.StringsKt;

public final class CustomChecks {

    public static final CustomChecks INSTANCE = new CustomChecks();

    private CustomChecks() { }

    public static String customConfig(String kind, String config) {
        String json = Validation.jsonObject(config, Empty.Required);
        // A non-empty result here is already an error, so the key checks below only ever see text
        // that parsed as an object.
        if (json.length() > 0) {
            return json + (CustomKt.hasJsonComment(config)
                    ? " " + ValidationKt.vtr(R.string.validation_custom_json_comments) : "");
        }
        JsonObject values = JsonInput.parseObject(config);
        // A type that is missing, empty or whitespace-only fails for "outbound"; "xrayoutbound"
        // applies the same rule to protocol.
        if ((kind.equals("outbound")) && StringsKt.trim(JsonValues.INSTANCE.toStringValue(CustomKt.customValueNamed(values,
                "type"))).toString().length() == 0) {
            return ValidationKt.vtr(R.string.validation_custom_type_missing);
        }
        if ((kind.equals("xrayoutbound")) && StringsKt.trim(JsonValues.INSTANCE.toStringValue(CustomKt.customValueNamed(
                values, "protocol"))).toString().length() == 0) {
            return ValidationKt.vtr(R.string.validation_custom_protocol_missing);
        }
        // An absent outbounds key also fails, since it is not a JsonArray; any other kind passes.
        if ((kind.equals("fullconfig") || kind.equals("xrayfullconfig"))
                && !(CustomKt.customValueNamed(values, "outbounds") instanceof JsonArray)) {
            return ValidationKt.vtr(R.string.validation_custom_outbounds_list);
        }
        return "";
    }
}

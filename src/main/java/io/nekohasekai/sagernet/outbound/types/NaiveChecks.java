/*
 * Validates extra-header settings, returning a translated message on failure and an empty string
 * when valid.
 */
package io.nekohasekai.sagernet.outbound.types;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.validation.CommonChecks;
import io.nekohasekai.sagernet.validation.Empty;
import io.nekohasekai.sagernet.validation.Validation;
import io.nekohasekai.sagernet.validation.ValidationKt;

import java.util.List;

import kotlin.text.StringsKt;

public final class NaiveChecks {

    public static final NaiveChecks INSTANCE = new NaiveChecks();

    private NaiveChecks() { }

    /**
     * Blank text passes. Other text passes only if CommonChecks.parseHeaderPairs yields at least
     * one pair.
     */
    public static String naiveExtraHeaders(String value) {
        return StringsKt.isBlank(value) || !CommonChecks.parseHeaderPairs(value).isEmpty() ? "" :
                ValidationKt.vtr(R.string.validation_naive_extra_headers_format);
    }

    /**
     * Reads headers as alternating names and values and checks only the names as HTTP tokens,
     * reporting the first bad one with its detail. A trailing unpaired element is never checked,
     * so ["X"] passes.
     */
    public static String naiveExtraHeaderNames(List<String> headers) {
        for (int index = 0; index + 1 < headers.size(); index += 2) {
            String detail = Validation.httpToken(headers.get(index), Empty.Required);
            if (detail.length() > 0) return ValidationKt.vtr(R.string.validation_naive_header_name, headers.get(index),
                    detail);
        }
        return "";
    }
}

/*
 * Checks a QUIC initial packet size string, returning an empty string when it is acceptable and a
 * localized error otherwise.
 */
package io.nekohasekai.sagernet.outbound.common;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.validation.Validation;
import io.nekohasekai.sagernet.validation.ValidationKt;

import kotlin.text.StringsKt;

public final class QuicChecks {
    public static final QuicChecks INSTANCE;

    private QuicChecks() {
    }

    static {
        INSTANCE = new QuicChecks();
    }

    public static final String quicInitialPacketSize(String value) {
        CharSequence now = value;
        Long n = Validation.toInt(value);
        // Blank input, 0, and values from 1200 up to 1452 pass; 1199, 1453, and any non-blank text
        // for which toInt gives null all get the error.
        return (StringsKt.isBlank((CharSequence) now) || (n != null && n == 0) || (n != null && 1200L <= n && n < 1453) ? "" : ValidationKt.vtr(R.string.validation_quic_initial_packet_size));
    }
}

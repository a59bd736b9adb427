/*
 * Transport validation helpers that each return an empty string when the input passes and a
 * localized message from vtr when it fails.
 */
package io.nekohasekai.sagernet.outbound.common;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.validation.CommonChecks;
import io.nekohasekai.sagernet.validation.ValidationKt;

import kotlin.text.StringsKt;

public final class TransportChecks {
    public static final TransportChecks INSTANCE;

    private TransportChecks() {
    }

    static {
        INSTANCE = new TransportChecks();
    }

    public static final String transportHost(String host, String transportType) {
        // Only the exact, case-sensitive type "http" turns on the flag passed to hostHeader; every
        // other type, including an untrimmed " http", passes false.
        return CommonChecks.hostHeader(host, transportType.equals("http"));
    }

    public static final String quicTransport(boolean security, boolean utls, boolean reality) {
        // Without security the QUIC TLS error wins; with security, REALITY gives its own error and
        // anything else passes; utls is not consulted here.
        return (!security ? ValidationKt.vtr(R.string.validation_transport_quic_tls) : (!reality ? "" : ValidationKt.vtr(R.string.validation_transport_quic_reality)));
    }

    public static final String transportType(String type) {
        // The value is trimmed but not lowercased, so " ws " passes while "WS" or "websocket"
        // fail.
        CharSequence value = (CharSequence) StringsKt.trim(type).toString();
        // An empty type is accepted; otherwise it must be one of the sing-box transports.
        return (value.length() == 0 || TransportKt.getSING_BOX_TRANSPORTS().contains(value) ? "" : ValidationKt.vtr(R.string.validation_transport_type, value));
    }

    public static final String quicTransportUtls(boolean utls) {
        return utls ? ValidationKt.vtr(R.string.validation_transport_quic_utls) : "";
    }
}

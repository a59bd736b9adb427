/*
 * Reads one probe outcome from a JSON object: address and port, pass flag, failed phase and error,
 * plus DNS and handshake timings and counters, each from the matching snake_case key.
 */
package io.nekohasekai.sagernet.bg.scan;

import io.nekohasekai.sagernet.outbound.json.JsonObject;

import org.jetbrains.annotations.NotNull;

public final class ScanProbeResult {
    @NotNull public final String address;
    public final int port;
    public final boolean passed;
    @NotNull public final String failedPhase;
    @NotNull public final String error;
    /**
     * Read from "probe_port" and kept apart from port, so both values can be compared.
     */
    public final int probePort;
    public final boolean localFailure;
    /**
     * The timing fields are int milliseconds from "dns_ms" and "handshake_ms"; dnsStage and
     * dnsReason are free text.
     */
    public final int dnsMs;
    @NotNull public final String dnsStage;
    /**
     * sent and answered are read separately from "sent" and "answered".
     */
    public final int sent;
    public final int answered;
    public final int handshakeMs;
    public final boolean shortNamesOnly;
    @NotNull public final String dnsReason;
    public ScanProbeResult(@NotNull JsonObject json) {
        address = json.string("address");
        port = json.int_("port");
        passed = json.bool("passed");
        failedPhase = json.string("failed_phase");
        error = json.string("error");
        probePort = json.int_("probe_port");
        localFailure = json.bool("local_failure");
        dnsMs = json.int_("dns_ms");
        dnsStage = json.string("dns_stage");
        sent = json.int_("sent");
        answered = json.int_("answered");
        handshakeMs = json.int_("handshake_ms");
        shortNamesOnly = json.bool("short_names_only");
        dnsReason = json.string("dns_reason");
    }
}

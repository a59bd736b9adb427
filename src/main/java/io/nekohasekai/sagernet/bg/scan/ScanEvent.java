/*
 * One scan event read from a JSON object: sequence number, kind, phase, target, latency in
 * milliseconds and error text. Each value comes from the matching snake_case key.
 */
package io.nekohasekai.sagernet.bg.scan;

import io.nekohasekai.sagernet.outbound.json.JsonObject;

import org.jetbrains.annotations.NotNull;

public final class ScanEvent {
    public final long seq;
    @NotNull public final String kind;
    @NotNull public final String phase;
    @NotNull public final String target;
    public final int latencyMs;
    @NotNull public final String error;
    public ScanEvent(@NotNull JsonObject json) {
        seq = json.integer("seq");
        kind = json.string("kind");
        phase = json.string("phase");
        target = json.string("target");
        latencyMs = json.int_("latency_ms");
        error = json.string("error");
    }
}

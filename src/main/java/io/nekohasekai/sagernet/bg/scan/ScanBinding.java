/*
 * Bridges the scan features to the native Mobile core: each call builds a JSON request or plain
 * arguments, passes it to the core, and parses the JSON string it returns into a result object.
 * The network checks, probe, query and stop calls catch every exception, log it, and return a
 * failure value or null instead. urlTest lets exceptions reach its caller. The query, stop and
 * urlTest calls take a session id from the caller, and the class itself holds no state beyond the
 * singleton INSTANCE.
 */
package io.nekohasekai.sagernet.bg.scan;

import io.nekohasekai.sagernet.bg.CoreRuntime;
import io.nekohasekai.sagernet.ktx.Logs;
import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.nekohasekai.sagernet.outbound.json.JsonArray;
import io.nekohasekai.sagernet.outbound.json.JsonInput;
import io.nekohasekai.sagernet.outbound.json.JsonKt;
import io.nekohasekai.sagernet.outbound.json.JsonObject;
import io.nekohasekai.sagernet.outbound.json.JsonValues;
import io.dravotia.mobile.Mobile;
import io.dravotia.mobile.TestRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

public final class ScanBinding {

    public static final ScanBinding INSTANCE = new ScanBinding();

    private ScanBinding() {
    }

    /**
     * Both network-check variants use this. A reply that is not a JSON object, or any thrown
     * exception, becomes a down result with an error message and an empty resolver list.
     */
    private ScanNetworkCheck check(JsonObject request) {
        List<String> resolvers = Collections.emptyList();
        try {
            JsonObject data = JsonInput.parseObjectOrNull(Mobile.scanCheckNetwork(request.toCompact()));
            if (data == null) {
                return new ScanNetworkCheck(false, "malformed network check response", resolvers);
            }
            return new ScanNetworkCheck(
                    data.bool("up"),
                    data.string("error"),
                    data.array("system_resolvers").strings()
            );
        } catch (Exception e) {
            Logs.INSTANCE.w(e);
            return new ScanNetworkCheck(false, UtilsKt.getReadableMessage(e), resolvers);
        }
    }

    /**
     * Checks reachability of the given targets with the DNS flag off, so no system resolvers are
     * sent.
     */
    public ScanNetworkCheck checkNetwork(List<String> targets, int timeoutMs) {
        return check(JsonKt.jsonObjectOf(
                new Pair<>("targets", JsonValues.stringArray(targets)),
                new Pair<>("timeout_ms", timeoutMs),
                new Pair<>("dns", false)));
    }

    /**
     * Runs the DNS variant: the target list is sent empty and the caller's system resolvers are
     * passed instead.
     */
    public ScanNetworkCheck checkNetworkDns(List<String> systemResolvers, int timeoutMs) {
        return check(JsonKt.jsonObjectOf(
                new Pair<>("targets", new JsonArray()),
                new Pair<>("timeout_ms", timeoutMs),
                new Pair<>("dns", true),
                new Pair<>("system_resolvers", JsonValues.stringArray(systemResolvers))));
    }

    public ScanProbeResponse probe(ScanProbeRequest request) {
        try {
            return ScanProbeResponse.Companion.parse(Mobile.scanProbe(request.toJson().toCompact()));
        } catch (Exception e) {
            Logs.INSTANCE.w(e);
            // On failure the response carries the readable message, with zero, false or an empty
            // string in every other field.
            return new ScanProbeResponse(UtilsKt.getReadableMessage(e), 0, 0, false, Collections.emptyList(), 0);
        }
    }

    public QueryScanResponse query(String sessionId, long since) {
        try {
            JsonObject response = JsonInput.parseObjectOrNull(Mobile.queryScan(sessionId, since));
            // Null covers both an unparseable reply and a thrown exception, so callers cannot tell
            // the two apart.
            return response == null ? null : new QueryScanResponse(response);
        } catch (Exception e) {
            Logs.INSTANCE.w(e);
            return null;
        }
    }

    public void stop(String sessionId) {
        try {
            Mobile.stopScan(sessionId);
        } catch (Exception e) {
            Logs.INSTANCE.w(e);
        }
    }

    public List<ScanUrlResult> urlTest(String sessionId, TestRequest entries,
                                       List<String> subscriptionLinks, boolean exportIps) throws Exception {
        JsonArray subscriptions = new JsonArray();
        for (String link : subscriptionLinks) {
            subscriptions.add(link);
        }
        JsonObject output = JsonInput.parseObjectOrNull(Mobile.scanURLTest(
                CoreRuntime.INSTANCE.getPlatform(), sessionId, entries, subscriptions.toCompact(), exportIps));
        // A malformed reply is thrown here rather than turned into a failure value as in the other
        // calls.
        if (output == null) {
            throw new IllegalStateException("malformed scan URL test response");
        }
        Iterable<?> rawResults = output.array("results");
        List<ScanUrlResult> parsed = new ArrayList<>();
        // Entries of results that are not JSON objects are dropped, so the list can be shorter
        // than the results array while keeping the core's order.
        for (Object raw : rawResults) {
            JsonObject result = raw instanceof JsonObject ? (JsonObject) raw : null;
            ScanUrlResult out = result == null ? null : new ScanUrlResult(
                    result.string("outbound_tag"),
                    result.int_("latency_ms"),
                    result.string("error"),
                    result.string("colo"));
            if (out != null) {
                parsed.add(out);
            }
        }
        return parsed;
    }
}

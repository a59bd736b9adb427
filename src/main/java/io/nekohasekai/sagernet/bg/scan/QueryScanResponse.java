/*
 * Turns a scan query reply JSON object into a list of events plus a last sequence number and probe
 * and URL test counters.
 */
package io.nekohasekai.sagernet.bg.scan;

import io.nekohasekai.sagernet.outbound.json.JsonArray;
import io.nekohasekai.sagernet.outbound.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class QueryScanResponse {
    @NotNull public final List<ScanEvent> events;
    public final long lastSeq;
    public final long probed;
    public final long probePassed;
    public final long urlTested;
    public final long urlPassed;

    public QueryScanResponse(@NotNull JsonObject root) {
        JsonArray jsonArray = root.array("events");
        List<ScanEvent> out = new ArrayList<>();
        // Entries of "events" that are not JSON objects are skipped silently, so the list can be
        // shorter than the array.
        for (Object rawItem : jsonArray) {
            if (!(rawItem instanceof JsonObject)) continue;
            JsonObject item = (JsonObject) rawItem;
            // Each kept object becomes a ScanEvent, keeping array order.
            out.add(new ScanEvent(item));
        }
        events = out;
        lastSeq = root.integer("last_seq");
        probed = root.integer("probed");
        probePassed = root.integer("probe_passed");
        urlTested = root.integer("url_tested");
        urlPassed = root.integer("url_passed");
    }
}

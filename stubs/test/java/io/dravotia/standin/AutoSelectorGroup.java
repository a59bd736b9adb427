// Stand-in for the Go core (outside code, no served package): one auto selector group of the
// running config (an outbound of type "autoselector" naming its member outbounds, best ranked
// first, with the test "url" and the probe "interval"). It probes every member with a real URL
// test (TestRuns.probe: dial the member's server, time a request to the url) at start, every
// interval and on a recheck, and selects the first member that answered, or the pinned one.
package io.dravotia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class AutoSelectorGroup {
    private static final int TIMEOUT_MS = 3000;

    private static final class Member {
        final String tag;
        final JSONObject outbound;
        int averageMs;
        int samples;
        int failures;
        long lastOkMs;
        long lastProbeMs;
        String lastError = "";
        boolean alive;

        Member(String tag, JSONObject outbound) {
            this.tag = tag;
            this.outbound = outbound;
        }
    }

    final String tag;
    private final String url;
    private final long intervalMs;
    private final List<Member> members = new ArrayList<>();
    private String selected;
    private String pinned = "";
    private String phase = "starting";
    private int inFlight;
    private int rounds;
    private long lastSwitchMs;
    private String lastSwitchReason = "";
    private boolean recheck;
    private volatile boolean closed;

    AutoSelectorGroup(JSONObject group, JSONObject config) {
        tag = group.optString("tag");
        url = group.optString("url");
        String interval = group.optString("interval", "30s");
        intervalMs = Long.parseLong(interval.replaceAll("[^0-9]", "")) * (interval.endsWith("m") ? 60_000L : 1000L);
        JSONArray tags = group.optJSONArray("outbounds");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            Member m = new Member(tags.optString(i), TestRuns.outbound(config, tags.optString(i)));
            members.add(m);
        }
        selected = members.isEmpty() ? "" : members.get(0).tag;
    }

    void start() {
        Thread prober = new Thread(() -> {
            while (!closed) {
                round();
                synchronized (this) {
                    try {
                        if (!recheck && !closed) wait(intervalMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                    recheck = false;
                }
            }
        }, "autoselector-" + tag);
        prober.setDaemon(true);
        prober.start();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** Probes the members again now. */
    synchronized void recheck() {
        recheck = true;
        notifyAll();
    }

    /** Pins the member [outbound]; an empty tag goes back to automatic selection. */
    synchronized void select(String outbound) {
        if (!outbound.isEmpty() && member(outbound) == null) {
            throw new IllegalArgumentException("outbound " + outbound + " is not a member of " + tag);
        }
        pinned = outbound;
        choose(outbound.isEmpty() ? "automatic" : "pinned");
    }

    private Member member(String tag) {
        for (Member m : members) if (m.tag.equals(tag)) return m;
        return null;
    }

    private void round() {
        synchronized (this) {
            phase = "probing";
            inFlight = members.size();
        }
        for (Member m : members) {
            if (closed) return;
            int latency = 0;
            String error = "";
            try {
                latency = TestRuns.probe(m.outbound, url, TIMEOUT_MS);
            } catch (Exception e) {
                error = TestRuns.message(e);
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                m.lastProbeMs = now;
                m.alive = error.isEmpty();
                m.lastError = error;
                if (m.alive) {
                    m.averageMs = (m.averageMs * m.samples + latency) / (m.samples + 1);
                    m.samples++;
                    m.lastOkMs = now;
                } else {
                    m.failures++;
                }
                inFlight--;
            }
        }
        synchronized (this) {
            rounds++;
            phase = "ready";
            choose("probe");
        }
    }

    /** The pinned member, else the first member that answered its last probe. */
    private void choose(String reason) {
        String next = pinned;
        if (next.isEmpty()) {
            for (Member m : members) {
                if (m.alive) {
                    next = m.tag;
                    break;
                }
            }
        }
        if (next.isEmpty() || next.equals(selected)) return;
        selected = next;
        lastSwitchMs = System.currentTimeMillis();
        lastSwitchReason = reason;
    }

    /** The group's state as the core reports it: Go-side fields of a status and its members. */
    synchronized GoSide.Fields snapshot() {
        GoSide.Fields status = new GoSide.Fields();
        status.put("tag", tag);
        status.put("phase", phase);
        status.put("selected", selected);
        status.put("pinned", pinned);
        int probed = 0, alive = 0;
        List<Integer> refs = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            Member m = members.get(i);
            if (m.lastProbeMs > 0) probed++;
            if (m.alive) alive++;
            GoSide.Fields f = new GoSide.Fields();
            f.put("tag", m.tag);
            f.put("rank", i);
            f.put("state", m.lastProbeMs == 0 ? "untested" : m.alive ? "alive" : "failed");
            f.put("selected", m.tag.equals(selected));
            f.put("qualified", m.alive);
            f.put("averageMs", m.averageMs);
            f.put("samples", m.samples);
            f.put("failures", m.failures);
            f.put("lastOkMs", m.lastOkMs);
            f.put("lastProbeMs", m.lastProbeMs);
            f.put("lastError", m.lastError);
            f.put("priority", -1);
            refs.add(GoSide.put(f));
        }
        status.put("membersTotal", members.size());
        status.put("membersProbed", probed);
        status.put("membersAlive", alive);
        status.put("membersQualified", alive);
        status.put("probesInFlight", inFlight);
        status.put("roundsCompleted", rounds);
        status.put("lastSwitchMs", lastSwitchMs);
        status.put("lastSwitchReason", lastSwitchReason);
        status.put("members", refs);
        return status;
    }
}

// Stand-in for the Go core (outside code, no served package): the Go-side object behind
// io.dravotia.mobile.Instance. It takes the core JSON config it is given (and rejects one that is
// not valid JSON), opens the config's local inbound on loopback, counts the connections and bytes
// that pass it (it echoes what it reads: there is no real upstream), and reports them as status and
// as the stats of the route's final outbound. It runs the config's auto selector groups
// (AutoSelectorGroup), and fetches its remote rule sets again on request.
package io.dravotia.standin;

import io.dravotia.mobile.PlatformInterface;
import io.dravotia.mobile.StatusMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CoreInstance {
    /** Every instance the core has created, oldest first. */
    public static final List<CoreInstance> created = new ArrayList<>();

    public final PlatformInterface platform;
    public final String configText;
    public final JSONObject config;
    private volatile boolean running;
    private ServerSocket inbound;
    private final AtomicInteger connections = new AtomicInteger();
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    /** The auto selector groups of the config, by tag, while the core runs. */
    final Map<String, AutoSelectorGroup> autoSelectors = new LinkedHashMap<>();

    CoreInstance(PlatformInterface platform, String configText) {
        this.platform = platform;
        this.configText = configText;
        try {
            this.config = new JSONObject(configText);
        } catch (JSONException e) {
            throw new RuntimeException("decode config: " + e.getMessage(), e);
        }
        synchronized (created) {
            created.add(this);
        }
    }

    public boolean isRunning() {
        return running;
    }

    synchronized void start() {
        if (running) throw new IllegalStateException("already started");
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            if (in == null || !in.has("listen_port")) continue;
            try {
                inbound = new ServerSocket(in.optInt("listen_port"), 16, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new RuntimeException("start inbound/" + in.optString("type") + "[" + in.optString("tag") + "]: " + e.getMessage(), e);
            }
            Thread accept = new Thread(this::acceptLoop, "core-inbound");
            accept.setDaemon(true);
            accept.start();
            break;
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject o = outbounds.optJSONObject(i);
            if (o == null || !"autoselector".equals(o.optString("type"))) continue;
            AutoSelectorGroup group = new AutoSelectorGroup(o, config);
            autoSelectors.put(group.tag, group);
            group.start();
        }
        running = true;
    }

    private void acceptLoop() {
        ServerSocket server = inbound;
        while (server != null && !server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.incrementAndGet();
                Thread t = new Thread(() -> relay(socket), "core-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket socket) {
        byte[] buffer = new byte[8192];
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                uplink.addAndGet(n);
                out.write(buffer, 0, n);
                downlink.addAndGet(n);
            }
        } catch (IOException ignored) {
        } finally {
            connections.decrementAndGet();
        }
    }

    synchronized void close() {
        running = false;
        for (AutoSelectorGroup group : autoSelectors.values()) group.close();
        autoSelectors.clear();
        if (inbound != null) {
            try {
                inbound.close();
            } catch (IOException ignored) {
            }
            inbound = null;
        }
    }

    /** The auto selector group [tag]; fails when the running config has none by that tag. */
    synchronized AutoSelectorGroup autoSelector(String tag) {
        AutoSelectorGroup group = autoSelectors.get(tag);
        if (group == null) throw new IllegalArgumentException("auto selector " + tag + " not found");
        return group;
    }

    synchronized List<AutoSelectorGroup> autoSelectorGroups() {
        return new ArrayList<>(autoSelectors.values());
    }

    StatusMessage status() {
        Runtime rt = Runtime.getRuntime();
        return new StatusMessage(rt.totalMemory() - rt.freeMemory(), connections.get());
    }

    /** The route's final outbound carries all traffic: the first outbound when no final is set. */
    private String finalOutbound() {
        JSONObject route = config.optJSONObject("route");
        String tag = route == null ? "" : route.optString("final");
        if (!tag.isEmpty()) return tag;
        JSONArray outbounds = config.optJSONArray("outbounds");
        JSONObject first = outbounds == null ? null : outbounds.optJSONObject(0);
        return first == null ? "" : first.optString("tag");
    }

    long queryOutboundStats(String outbound, String kind) {
        if (!outbound.equals(finalOutbound())) return 0L;
        return "downlink".equals(kind) ? downlink.get() : uplink.get();
    }

    /** Downloads each rule set of the config's route that has a url; the count fetched and the failures. */
    public io.dravotia.mobile.RuleSetUpdateResult updateRuleSets() {
        JSONObject route = config.optJSONObject("route");
        JSONArray sets = route == null ? null : route.optJSONArray("rule_set");
        int updated = 0;
        StringBuilder errors = new StringBuilder();
        for (int i = 0; sets != null && i < sets.length(); i++) {
            JSONObject set = sets.optJSONObject(i);
            String url = set == null ? "" : set.optString("url");
            if (url.isEmpty()) continue;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = c.getInputStream()) {
                    in.readAllBytes();
                }
                updated++;
            } catch (Exception e) {
                if (errors.length() > 0) errors.append("; ");
                errors.append(set.optString("tag")).append(": ").append(e.getMessage());
            }
        }
        io.dravotia.mobile.RuleSetUpdateResult result = new io.dravotia.mobile.RuleSetUpdateResult();
        result.setUpdated(updated);
        result.setError(errors.toString());
        return result;
    }
}

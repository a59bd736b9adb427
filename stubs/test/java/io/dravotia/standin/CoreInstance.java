// Stand-in for the Go core (outside code, no served package): the Go-side object behind
// io.dravotia.mobile.Instance. It takes the core JSON config it is given (and rejects one that is
// not valid JSON), opens the config's local inbound on loopback and counts the connections that pass
// it. Each connection goes to the outbound the route picks for the target of its HTTP CONNECT (see
// RouteMatch; the route's final outbound when it names none), whose stats count its bytes: a direct
// outbound dials the target, any other echoes what it reads (there is no real proxy protocol). It
// reports them as status and as the stats of each outbound. It runs the config's auto selector groups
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
    /** Bytes up ([0]) and down ([1]) through each outbound, by tag. */
    private final Map<String, AtomicLong[]> traffic = new ConcurrentHashMap<>();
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
            int n = in.read(buffer);
            String[] target = n > 0 ? connectTarget(new String(buffer, 0, n, StandardCharsets.ISO_8859_1)) : null;
            String tag = target == null ? finalOutbound() : routedOutbound(target);
            // A rejecting rule names no outbound: the connection is closed.
            if (tag.isEmpty()) return;
            AtomicLong[] count = traffic.computeIfAbsent(tag, k -> new AtomicLong[]{new AtomicLong(), new AtomicLong()});
            if (target != null) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                if ("direct".equals(outboundType(tag))) {
                    dial(s, target, count);
                    return;
                }
                n = in.read(buffer);
            }
            for (; n > 0; n = in.read(buffer)) {
                count[0].addAndGet(n);
                out.write(buffer, 0, n);
                count[1].addAndGet(n);
            }
        } catch (IOException ignored) {
        } finally {
            connections.decrementAndGet();
        }
    }

    /** Host and port of an HTTP CONNECT request, else null. */
    private static String[] connectTarget(String request) {
        if (!request.startsWith("CONNECT ")) return null;
        String authority = request.substring(8).split("[ \r\n]", 2)[0];
        int colon = authority.lastIndexOf(':');
        if (colon <= 0) return null;
        return new String[]{authority.substring(0, colon).replaceAll("^\\[|]$", ""), authority.substring(colon + 1)};
    }

    /** The outbound the route picks for [target]; "" when a rule rejects it. */
    private String routedOutbound(String[] target) {
        boolean ip = target[0].matches("[0-9.]+") || target[0].contains(":");
        String result = RouteMatch.test(configText, ip ? "" : target[0], ip ? target[0] : "",
                Integer.parseInt(target[1]), "tcp", "", "");
        try {
            return new JSONObject(result).optString("outbound");
        } catch (JSONException e) {
            return "";
        }
    }

    private String outboundType(String tag) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject o = outbounds.optJSONObject(i);
            if (o != null && tag.equals(o.optString("tag"))) return o.optString("type");
        }
        return "";
    }

    /** A direct outbound connects to the target itself and relays both ways, counting each. */
    private static void dial(Socket client, String[] target, AtomicLong[] count) throws IOException {
        try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
            Thread down = new Thread(() -> pipe(upstream, client, count[1]), "core-direct");
            down.setDaemon(true);
            down.start();
            pipe(client, upstream, count[0]);
            try {
                down.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to, AtomicLong count) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                count.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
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

    /** The route's final outbound: the first outbound when no final is set. */
    private String finalOutbound() {
        JSONObject route = config.optJSONObject("route");
        String tag = route == null ? "" : route.optString("final");
        if (!tag.isEmpty()) return tag;
        JSONArray outbounds = config.optJSONArray("outbounds");
        JSONObject first = outbounds == null ? null : outbounds.optJSONObject(0);
        return first == null ? "" : first.optString("tag");
    }

    long queryOutboundStats(String outbound, String kind) {
        AtomicLong[] count = traffic.get(outbound);
        if (count == null) return 0L;
        return "downlink".equals(kind) ? count[1].get() : count[0].get();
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

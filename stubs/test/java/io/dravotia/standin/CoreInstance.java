// Stand-in for the Go core (outside code, no served package): the Go-side object behind
// io.dravotia.mobile.Instance. It takes the core JSON config it is given (and rejects one that is
// not valid JSON), opens the config's local inbound on loopback, takes each client's mixed
// (SOCKS5/HTTP) request (MixedHandshake) and counts the connections that pass it. Each connection
// goes to the outbound the route picks for its destination (RouteMatch), whose stats count its
// bytes, as do those of the outbound it is dialed through (detour): a direct outbound dials the
// destination, any other echoes what it reads (there is no real proxy protocol). It reports them as
// status and as the stats of each outbound. It logs its start, each connection with its destination
// and outbound, errors and its stop to the core log (CoreLogWriter). It runs the config's auto
// selector groups (AutoSelectorGroup), and fetches its remote rule sets again on request.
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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
    private final CoreLogWriter log;
    private final AtomicLong connectionIds = new AtomicLong();
    /** The opened inbound as the log names it, e.g. "inbound/mixed[mixed-in]". */
    private String inboundName = "";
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
        this.log = new CoreLogWriter(config);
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
            inboundName = name("inbound", in);
            try {
                inbound = new ServerSocket(in.optInt("listen_port"), 16, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                log.log(CoreLogWriter.ERROR, "", "start " + inboundName + ": " + e.getMessage());
                throw new RuntimeException("start " + inboundName + ": " + e.getMessage(), e);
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
        logStarted();
        running = true;
    }

    /** "inbound/mixed[mixed-in]" for the inbound or outbound [o] of the config. */
    private static String name(String kind, JSONObject o) {
        return kind + "/" + o.optString("type") + "[" + o.optString("tag") + "]";
    }

    private void logStarted() {
        for (String kind : new String[]{"inbound", "outbound"}) {
            JSONArray list = config.optJSONArray(kind + "s");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null) continue;
                String name = name(kind, o);
                log.log(CoreLogWriter.INFO, name, name.equals(inboundName) && inbound != null
                        ? "tcp server started at " + inbound.getInetAddress().getHostAddress() + ":" + inbound.getLocalPort()
                        : "started");
            }
        }
        log.log(CoreLogWriter.INFO, "", "core started");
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
        long id = connectionIds.incrementAndGet(), started = System.nanoTime();
        String from = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        byte[] buffer = new byte[8192];
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            log.log(CoreLogWriter.INFO, id, started, inboundName, "inbound connection from " + from);
            InetSocketAddress destination = MixedHandshake.read(in, out);
            String tag = logRoute(id, started, destination);
            // A rejecting rule names no outbound: the connection is closed.
            if (tag.isEmpty()) return;
            // An outbound dialed through another (its detour) passes its bytes through that one too.
            List<AtomicLong[]> counts = new ArrayList<>();
            for (String t = tag; !t.isEmpty(); t = TestRuns.outbound(config, t).optString("detour")) {
                counts.add(traffic.computeIfAbsent(t, k -> new AtomicLong[]{new AtomicLong(), new AtomicLong()}));
            }
            if ("direct".equals(TestRuns.outbound(config, tag).optString("type"))) {
                dial(s, destination, counts);
                return;
            }
            int n;
            while ((n = in.read(buffer)) > 0) {
                add(counts, 0, n);
                out.write(buffer, 0, n);
                add(counts, 1, n);
            }
        } catch (IOException | JSONException e) {
            log.log(CoreLogWriter.ERROR, id, started, inboundName, "process connection from " + from + ": " + e.getMessage());
        } finally {
            connections.decrementAndGet();
        }
    }

    /** A direct outbound connects to the destination itself and relays both ways, counting each. */
    private static void dial(Socket client, InetSocketAddress destination, List<AtomicLong[]> counts) throws IOException {
        try (Socket upstream = new Socket(destination.getHostString(), destination.getPort())) {
            Thread down = new Thread(() -> pipe(upstream, client, counts, 1), "core-direct");
            down.setDaemon(true);
            down.start();
            pipe(client, upstream, counts, 0);
            try {
                down.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Counts [n] bytes up (direction 0) or down (1) on each of [counts]. */
    private static void add(List<AtomicLong[]> counts, int direction, long n) {
        for (AtomicLong[] count : counts) count[direction].addAndGet(n);
    }

    private static void pipe(Socket from, Socket to, List<AtomicLong[]> counts, int direction) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                add(counts, direction, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** Logs the connection's destination and the outbound that the config's route gives it; returns its tag. */
    private String logRoute(long id, long started, InetSocketAddress destination) throws JSONException {
        String host = destination.getHostString();
        boolean ip = host.contains(":") || host.matches("[\\d.]+");
        String to = (host.contains(":") ? "[" + host + "]" : host) + ":" + destination.getPort();
        log.log(CoreLogWriter.INFO, id, started, inboundName, "inbound connection to " + to);
        JSONObject route = new JSONObject(RouteMatch.test(configText, ip ? "" : host, ip ? host : "",
                destination.getPort(), "tcp", "", ""));
        String tag = route.optString("outbound");
        if (tag.isEmpty()) log.log(CoreLogWriter.INFO, id, started, "router", route.optString("action") + " connection to " + to);
        else log.log(CoreLogWriter.INFO, id, started, name("outbound", TestRuns.outbound(config, tag)), "outbound connection to " + to);
        return tag;
    }

    synchronized void close() {
        boolean wasRunning = running;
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
        if (wasRunning) log.log(CoreLogWriter.INFO, "", "core stopped");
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

/*
 * Stand-in for the Go core's scan calls (scanCheckNetwork, scanProbe, queryScan, stopScan), used
 * in place of the native library that is not available here. It does the probing itself, on the
 * targets it is given: a DNS probe sends a real DNS query over UDP and waits for the matching
 * answer, a WARP probe sends a UDP datagram and waits for any reply, any other probe opens a TCP
 * connection, each timed on a real elapsed-time clock (io.dravotia.standin.Elapsed). It does not
 * speak the tunnel protocols (dnstt, masterdns, xdns, WireGuard, MASQUE): scanURLTest times a
 * plain HTTP request to the request's URL for every outbound of its config.
 */
package io.dravotia.mobile;

import io.dravotia.standin.Elapsed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ScanStandIn {

    private static final int DEFAULT_TIMEOUT_MS = 1500;
    private static final int MAX_HOSTS_PER_ENTRY = 65536;

    /** Counters and events of one scan session, until stopScan frees them. */
    private static final class Session {
        final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
        volatile boolean stopped;
        long seq;
        long probed;
        long probePassed;
        long urlTested;
        long urlPassed;

        synchronized void event(String kind, String phase, String target, long latencyMs, String error) {
            try {
                events.add(new JSONObject().put("seq", ++seq).put("kind", kind).put("phase", phase)
                        .put("target", target).put("latency_ms", latencyMs).put("error", error));
            } catch (Exception ignored) {
            }
        }
    }

    private static final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    private ScanStandIn() {
    }

    private static Session session(String id) {
        return sessions.computeIfAbsent(id, k -> new Session());
    }

    private static final class Target {
        final String host;
        final int port;

        Target(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    public static String scanCheckNetwork(String reqJson) throws Exception {
        JSONObject req = new JSONObject(reqJson);
        int timeout = req.optInt("timeout_ms", DEFAULT_TIMEOUT_MS);
        JSONArray resolvers = req.optJSONArray("system_resolvers");
        boolean up = false;
        String error = "";
        if (req.optBoolean("dns")) {
            for (int i = 0; resolvers != null && i < resolvers.length() && !up; i++) {
                Target t = parseTarget(resolvers.getString(i), 53);
                up = t != null && dnsProbe(t, timeout, 1)[1] > 0;
            }
        } else {
            JSONArray targets = req.optJSONArray("targets");
            for (int i = 0; targets != null && i < targets.length() && !up; i++) {
                Target t = parseTarget(targets.getString(i), 443);
                if (t == null) continue;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(t.host, t.port), timeout);
                    up = true;
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
            }
        }
        if (up) error = "";
        else if (error.isEmpty()) error = "network unreachable";
        return new JSONObject().put("up", up).put("error", error)
                .put("system_resolvers", resolvers == null ? new JSONArray() : resolvers).toString();
    }

    public static String scanProbe(String reqJson) throws Exception {
        JSONObject req = new JSONObject(reqJson);
        String sessionId = req.optString("session_id");
        Session session = session(sessionId);
        JSONObject spec = req.optJSONObject("spec");
        JSONObject dns = req.optJSONObject("dns");
        JSONObject warp = req.optJSONObject("warp");
        boolean dnsProbe = dns != null && dns.optBoolean("enabled");
        boolean warpProbe = warp != null && warp.optBoolean("enabled");
        int defaultPort = dnsProbe ? 53 : warpProbe ? 2408 : 443;
        int[] invalid = new int[1];
        List<Target> targets = expand(spec == null ? new JSONObject() : spec, defaultPort, invalid);
        long cursor = Math.max(0, req.optLong("cursor"));
        int max = req.optInt("max_targets");
        long end = max > 0 ? Math.min(targets.size(), cursor + max) : targets.size();
        int timeout = warpProbe && warp.optInt("timeout_ms") > 0 ? warp.optInt("timeout_ms") : DEFAULT_TIMEOUT_MS;
        int attempts = warpProbe ? Math.max(1, warp.optInt("attempts")) : 2;
        int concurrency = Math.max(1, Math.min(256, req.optInt("concurrency", 16)));
        List<Target> batch = cursor < end ? targets.subList((int) cursor, (int) end) : Collections.emptyList();

        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(concurrency, batch.size())));
        List<Future<JSONObject>> futures = new ArrayList<>();
        try {
            for (Target t : batch) {
                futures.add(pool.submit(() -> {
                    if (session.stopped) return null;
                    return probeOne(session, t, dnsProbe, warpProbe, timeout, attempts);
                }));
            }
            JSONArray results = new JSONArray();
            long next = cursor;
            for (Future<JSONObject> f : futures) {
                JSONObject r = f.get();
                if (r == null) break;
                results.put(r);
                next++;
            }
            JSONObject out = new JSONObject().put("total", targets.size()).put("next_cursor", next)
                    .put("aborted", session.stopped).put("invalid_entries", invalid[0]).put("results", results);
            out.put("error", session.stopped ? "scan stopped" : "");
            return out.toString();
        } finally {
            pool.shutdownNow();
        }
    }

    public static String queryScan(String sessionId, long since) throws Exception {
        Session s = session(sessionId);
        JSONArray events = new JSONArray();
        long last;
        synchronized (s) {
            for (JSONObject e : s.events) if (e.optLong("seq") > since) events.put(e);
            last = s.seq;
        }
        return new JSONObject().put("events", events).put("last_seq", last).put("probed", s.probed)
                .put("probe_passed", s.probePassed).put("url_tested", s.urlTested)
                .put("url_passed", s.urlPassed).toString();
    }

    public static void stopScan(String sessionId) throws Exception {
        Session s = sessions.remove(sessionId);
        if (s != null) s.stopped = true;
    }

    public static String scanURLTest(PlatformInterface platform, String sessionId, TestRequest entries,
                                     String labelsJson, boolean exportIps) throws Exception {
        Session session = session(sessionId);
        JSONObject config = new JSONObject(entries.getCoreConfig().isEmpty() ? "{}" : entries.getCoreConfig());
        JSONArray outbounds = config.optJSONArray("outbounds");
        int timeout = entries.getTimeoutMs() > 0 ? entries.getTimeoutMs() : 5000;
        JSONArray results = new JSONArray();
        for (int i = 0; outbounds != null && i < outbounds.length() && !session.stopped; i++) {
            String tag = outbounds.getJSONObject(i).optString("tag");
            if (tag.isEmpty() || "direct".equals(tag) || "block".equals(tag)) continue;
            long started = Elapsed.now();
            String error = "";
            long latency = 0;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(entries.getURL()).openConnection();
                c.setConnectTimeout(timeout);
                c.setReadTimeout(timeout);
                c.getResponseCode();
                c.disconnect();
                latency = Math.max(1, (Elapsed.now() - started) / 1_000_000);
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            synchronized (session) {
                session.urlTested++;
                if (error.isEmpty()) session.urlPassed++;
            }
            session.event("url", error.isEmpty() ? "passed" : "failed", tag, latency, error);
            results.put(new JSONObject().put("outbound_tag", tag).put("latency_ms", latency).put("error", error).put("colo", ""));
        }
        return new JSONObject().put("results", results).toString();
    }

    private static JSONObject probeOne(Session session, Target t, boolean dns, boolean warp, int timeout, int attempts)
            throws Exception {
        JSONObject r = new JSONObject().put("address", t.host).put("port", t.port).put("probe_port", t.port);
        String error = "";
        boolean passed;
        long ms;
        if (dns) {
            long[] out = dnsProbe(t, timeout, attempts);
            passed = out[1] > 0;
            ms = out[2];
            r.put("sent", out[0]).put("answered", out[1]).put("dns_ms", passed ? ms : 0)
                    .put("dns_stage", passed ? "answer" : "query");
            if (!passed) error = "no answer";
        } else if (warp) {
            long started = Elapsed.now();
            passed = false;
            int sent = 0;
            for (int i = 0; i < attempts && !passed; i++) {
                sent++;
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(timeout);
                    socket.connect(InetAddress.getByName(t.host), t.port);
                    byte[] hello = new byte[148];
                    hello[0] = 1;
                    socket.send(new DatagramPacket(hello, hello.length));
                    socket.receive(new DatagramPacket(new byte[2048], 2048));
                    passed = true;
                } catch (Exception e) {
                    error = e instanceof SocketTimeoutException ? "handshake timeout" : String.valueOf(e.getMessage());
                }
            }
            ms = (Elapsed.now() - started) / 1_000_000;
            r.put("sent", sent).put("answered", passed ? 1 : 0).put("handshake_ms", passed ? Math.max(1, ms) : 0);
        } else {
            long started = Elapsed.now();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(t.host, t.port), timeout);
                passed = true;
            } catch (Exception e) {
                passed = false;
                error = String.valueOf(e.getMessage());
            }
            ms = (Elapsed.now() - started) / 1_000_000;
            r.put("handshake_ms", passed ? Math.max(1, ms) : 0);
        }
        if (passed) error = "";
        r.put("passed", passed).put("failed_phase", passed ? "" : dns ? "dns" : "handshake").put("error", error)
                .put("local_failure", false).put("short_names_only", false).put("dns_reason", passed ? "" : error);
        synchronized (session) {
            session.probed++;
            if (passed) session.probePassed++;
        }
        String label = t.host.contains(":") ? "[" + t.host + "]:" + t.port : t.host + ":" + t.port;
        session.event("probe", passed ? "passed" : "failed", label, passed ? ms : 0, error);
        return r;
    }

    /** Sends up to [attempts] root NS queries; returns {sent, answered, first answer ms}. */
    private static long[] dnsProbe(Target t, int timeout, int attempts) {
        long sent = 0;
        long answered = 0;
        long firstMs = 0;
        for (int i = 0; i < attempts; i++) {
            int id = (int) (Math.random() * 65535);
            byte[] query = {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1};
            long started = Elapsed.now();
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(timeout);
                socket.connect(InetAddress.getByName(t.host), t.port);
                socket.send(new DatagramPacket(query, query.length));
                sent++;
                byte[] buf = new byte[1500];
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    // An answer must carry the query's id and the response flag.
                    if (p.getLength() >= 12 && (buf[0] & 0xff) == ((id >> 8) & 0xff) && (buf[1] & 0xff) == (id & 0xff)
                            && (buf[2] & 0x80) != 0) {
                        answered++;
                        if (firstMs == 0) firstMs = Math.max(1, (Elapsed.now() - started) / 1_000_000);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return new long[]{sent, answered, firstMs};
    }

    /** Expands spec.entries (cidr + port) into host:port targets, in order or shuffled by seed. */
    private static List<Target> expand(JSONObject spec, int fallbackPort, int[] invalid) throws Exception {
        JSONArray entries = spec.optJSONArray("entries");
        JSONArray defaults = spec.optJSONArray("default_ports");
        String portMode = spec.optString("port_mode");
        List<Integer> defaultPorts = new ArrayList<>();
        for (int i = 0; defaults != null && i < defaults.length(); i++) defaultPorts.add(defaults.getInt(i));
        List<Target> out = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            List<String> hosts = hosts(e.optString("cidr"));
            if (hosts == null) {
                invalid[0]++;
                continue;
            }
            int port = e.optInt("port");
            List<Integer> ports = new ArrayList<>();
            if ("ignore".equals(portMode) || port <= 0) ports.addAll(defaultPorts);
            else {
                ports.add(port);
                if ("merge".equals(portMode)) for (int p : defaultPorts) if (p != port) ports.add(p);
            }
            if (ports.isEmpty()) ports.add(port > 0 ? port : fallbackPort);
            for (String h : hosts) for (int p : ports) out.add(new Target(h, p));
        }
        if (spec.optBoolean("shuffle")) Collections.shuffle(out, new Random(spec.optLong("seed")));
        return out;
    }

    private static List<String> hosts(String cidr) {
        try {
            int slash = cidr.indexOf('/');
            InetAddress base = InetAddress.getByName(slash < 0 ? cidr : cidr.substring(0, slash));
            byte[] bytes = base.getAddress();
            int bits = bytes.length * 8;
            int prefix = slash < 0 ? bits : Integer.parseInt(cidr.substring(slash + 1));
            if (prefix < 0 || prefix > bits) return null;
            long count = bits - prefix >= 16 ? MAX_HOSTS_PER_ENTRY : 1L << (bits - prefix);
            List<String> out = new ArrayList<>();
            for (long n = 0; n < count; n++) {
                byte[] b = bytes.clone();
                long carry = n;
                for (int k = b.length - 1; k >= 0 && carry > 0; k--) {
                    long v = (b[k] & 0xff) + (carry & 0xff);
                    b[k] = (byte) v;
                    carry = (carry >> 8) + (v >> 8);
                }
                out.add(InetAddress.getByAddress(b).getHostAddress());
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static Target parseTarget(String text, int defaultPort) {
        String s = text.trim();
        if (s.isEmpty()) return null;
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close < 0) return null;
            int port = s.startsWith(":", close + 1) ? Integer.parseInt(s.substring(close + 2)) : defaultPort;
            return new Target(s.substring(1, close), port);
        }
        int colon = s.indexOf(':');
        if (colon >= 0 && colon == s.lastIndexOf(':')) {
            return new Target(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
        }
        return new Target(s, defaultPort);
    }
}

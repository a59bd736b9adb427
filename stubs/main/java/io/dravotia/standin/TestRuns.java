// Stand-in for the Go core (outside code, no served package): the URL, IP and service tests of
// io.dravotia.mobile.Mobile. For every outbound tag of a request it dials the outbound's server
// (server/server_port in the request's core config), then times a real HTTP request to the
// request's URL (URL test), reads the IP provider's answer (IP test: the provider named, each in
// turn, or the URL given), requests each enabled service check's URL (service test, definitions
// from ServiceChecks) or downloads from and uploads to the request's download address, timing the
// bytes (speed test).
package io.dravotia.standin;

import io.dravotia.mobile.IPTestHandler;
import io.dravotia.mobile.ServiceTestHandler;
import io.dravotia.mobile.SpeedTestHandler;
import io.dravotia.mobile.SpeedTestResult;
import io.dravotia.mobile.TestRequest;
import io.dravotia.mobile.URLTestHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TestRuns {
    private static final AtomicInteger generation = new AtomicInteger();

    private TestRuns() {
    }

    private interface Probe {
        void run(String tag, JSONObject outbound, int timeout, boolean aborted) throws Exception;
    }

    public static void stopTests() {
        generation.incrementAndGet();
    }

    public static void startURLTest(TestRequest request, URLTestHandler handler) {
        String url = request.getURL();
        run(request, handler::onDone, (tag, outbound, timeout, aborted) -> {
            if (aborted) {
                handler.onResult(tag, 0, "test aborted", false);
                return;
            }
            String error = "";
            int latency = 0;
            try {
                latency = probe(outbound, url, timeout);
            } catch (Exception e) {
                error = message(e);
            }
            handler.onResult(tag, latency, error, false);
        });
    }

    /** One URL test of an outbound: dials its server, then times a request to url (ms, at least 1). */
    public static int probe(JSONObject outbound, String url, int timeout) throws Exception {
        long started = System.nanoTime();
        dial(outbound, timeout);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.getResponseCode();
        c.disconnect();
        return (int) Math.max(1, (System.nanoTime() - started) / 1_000_000);
    }

    /** The IP lookups by the names the app's exit lookup setting stores, in the order "" tries them. */
    private static final String[][] IP_PROVIDERS = {
            {"ip-api", "http://ip-api.com/json/"}, {"ipwho", "https://ipwho.is/"},
            {"ipinfo", "https://ipinfo.io/json"}, {"ipapi-co", "https://ipapi.co/json/"},
            {"ip2location", "https://api.ip2location.io/"}, {"freeipapi", "https://free.freeipapi.com/api/v1/json"},
            {"cloudflare", "https://www.cloudflare.com/cdn-cgi/trace"},
    };

    /**
     * IP test: the request's provider is "" (each provider in turn until one answers), a provider's
     * name, or a URL with its scheme, used as given.
     */
    public static void startIPTest(TestRequest request, IPTestHandler handler) {
        String provider = request.getIPProvider() == null ? "" : request.getIPProvider();
        List<String> urls = new ArrayList<>();
        if (provider.contains("://")) urls.add(provider);
        for (String[] known : IP_PROVIDERS) if (provider.isEmpty() || known[0].equals(provider)) urls.add(known[1]);
        run(request, handler::onDone, (tag, outbound, timeout, aborted) -> {
            if (aborted) {
                handler.onResult(tag, "", "", "test aborted");
                return;
            }
            String[] found = {"", ""};
            String error = "";
            try {
                if (urls.isEmpty()) throw new IllegalStateException("unknown IP provider " + provider);
                dial(outbound, timeout);
                for (String url : urls) {
                    try {
                        found = lookupIp(url, timeout);
                        error = "";
                        break;
                    } catch (Exception e) {
                        error = message(e);
                    }
                }
            } catch (Exception e) {
                error = message(e);
            }
            handler.onResult(tag, found[0], found[1], error);
        });
    }

    /** {IP, country code} from the answer at url: JSON in any provider's field names, key=value lines or the bare IP. */
    private static String[] lookupIp(String url, int timeout) throws Exception {
        String body;
        try (InputStream in = open(new URL(url), timeout).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toString(StandardCharsets.UTF_8.name()).trim();
        }
        String ip = body, country = "";
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            ip = json.optString("ip", json.optString("query", json.optString("ipAddress")));
            country = json.optString("country_code", json.optString("countryCode", json.optString("country")));
        } else {
            for (String line : body.split("\n")) {
                if (line.startsWith("ip=")) ip = line.substring(3).trim();
                if (line.startsWith("loc=")) country = line.substring(4).trim();
            }
        }
        if (ip.isEmpty()) throw new IllegalStateException("no IP in the answer of " + url);
        return new String[]{ip, country};
    }

    /**
     * Service test: each enabled check of the request's definitions is one GET of its url through
     * the outbound; [live] runs it once through the running core (tag "") instead of per outbound.
     */
    public static void startServiceTest(TestRequest request, ServiceTestHandler handler, boolean live) {
        JSONArray checks;
        try {
            checks = ServiceChecks.parse(request.getServiceChecks()).getJSONArray("checks");
        } catch (Exception e) {
            checks = null;
        }
        JSONArray all = checks;
        @SuppressWarnings("unchecked")
        List<String> enabled = (List<String>) GoSide.fields(request.refnum).get("serviceCheckIds");
        List<String> tags = live ? java.util.Collections.singletonList("") : null;
        run(request, tags, handler::onDone, (tag, outbound, timeout, aborted) -> {
            if (aborted) {
                handler.onResult(tag, "", "test aborted");
                return;
            }
            try {
                if (all == null) throw new IllegalArgumentException("invalid service check definitions");
                dial(outbound, timeout);
                JSONArray results = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject check = all.getJSONObject(i);
                    if (enabled != null && !enabled.contains(check.getString("id"))) continue;
                    String status, note = "";
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(check.getString("url")).openConnection();
                        c.setConnectTimeout(timeout);
                        c.setReadTimeout(timeout);
                        int code = c.getResponseCode();
                        c.disconnect();
                        status = code < 400 ? "available" : code == 403 || code == 451 ? "blocked" : "failed";
                        if (code >= 400) note = "HTTP " + code;
                    } catch (Exception e) {
                        status = "failed";
                        note = message(e);
                    }
                    results.put(new JSONObject().put("id", check.getString("id")).put("name", check.getString("name"))
                            .put("category", check.getString("category")).put("status", status)
                            .put("region", "").put("note", note));
                }
                handler.onResult(tag, new JSONObject().put("checks", results).put("ip_info", new JSONArray()).toString(), "");
            } catch (Exception e) {
                handler.onResult(tag, "", message(e));
            }
        });
    }

    private static final long PROGRESS_NS = 250_000_000L;
    private static final long UPLOAD_DEFAULT = 1 << 20;

    /**
     * Speed test: per outbound, downloads the request's download address (testDownload) and
     * uploads as many bytes to it (testUpload), reporting progress about every 250 ms and at the end of
     * each direction, and the final rates in bits per second.
     */
    public static void startSpeedTest(TestRequest request, SpeedTestHandler handler) {
        String address = request.getSimpleDownloadAddr();
        boolean download = request.getTestDownload(), upload = request.getTestUpload();
        int started = generation.get();
        run(request, handler::onDone, (tag, outbound, timeout, aborted) -> {
            SpeedTestResult r = new SpeedTestResult();
            r.setTag(tag);
            try {
                if (aborted) throw new IllegalStateException("test aborted");
                if (address == null || address.isEmpty()) throw new IllegalStateException("no speed test address");
                URL url = new URL(address);
                r.setServerName(url.getHost());
                dial(outbound, timeout);
                if (download) {
                    HttpURLConnection c = open(url, timeout);
                    long t0 = System.nanoTime(), last = t0, n = 0;
                    try (InputStream in = c.getInputStream()) {
                        r.setLatency((int) Math.max(1, (System.nanoTime() - t0) / 1_000_000));
                        byte[] buffer = new byte[64 * 1024];
                        for (int k; (k = in.read(buffer)) != -1; ) {
                            n += k;
                            if (generation.get() != started) throw new IllegalStateException("test aborted");
                            if (System.nanoTime() - last > PROGRESS_NS) {
                                last = System.nanoTime();
                                progress(handler, r, n, rate(n, last - t0), true);
                            }
                        }
                    }
                    progress(handler, r, n, rate(n, System.nanoTime() - t0), true);
                }
                if (upload) {
                    long size = r.getDlBytes() > 0 ? r.getDlBytes() : UPLOAD_DEFAULT;
                    HttpURLConnection c = open(url, timeout);
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(size);
                    long t0 = System.nanoTime(), last = t0, n = 0;
                    byte[] buffer = new byte[64 * 1024];
                    try (OutputStream out = c.getOutputStream()) {
                        while (n < size) {
                            int k = (int) Math.min(buffer.length, size - n);
                            out.write(buffer, 0, k);
                            n += k;
                            if (generation.get() != started) throw new IllegalStateException("test aborted");
                            if (System.nanoTime() - last > PROGRESS_NS) {
                                last = System.nanoTime();
                                progress(handler, r, n, rate(n, last - t0), false);
                            }
                        }
                    }
                    c.getResponseCode();
                    c.disconnect();
                    progress(handler, r, n, rate(n, System.nanoTime() - t0), false);
                }
            } catch (Exception e) {
                r.setError(message(e));
                r.setCancelled("test aborted".equals(r.getError()));
            }
            r.setRunning(false);
            handler.onResult(r);
        });
    }

    private static HttpURLConnection open(URL url, int timeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        return c;
    }

    private static void progress(SpeedTestHandler handler, SpeedTestResult r, long bytes, String speed, boolean download) {
        if (download) {
            r.setDlBytes(bytes);
            r.setDlSpeed(speed);
        } else {
            r.setUlBytes(bytes);
            r.setUlSpeed(speed);
        }
        r.setRunning(true);
        handler.onResult(r);
    }

    /** Bits per second of [bytes] in [nanos], as "12.34 Mbps". */
    private static String rate(long bytes, long nanos) {
        double bps = bytes * 8 * 1e9 / Math.max(1, nanos);
        if (bps >= 1e9) return String.format(java.util.Locale.ROOT, "%.2f Gbps", bps / 1e9);
        if (bps >= 1e6) return String.format(java.util.Locale.ROOT, "%.2f Mbps", bps / 1e6);
        return String.format(java.util.Locale.ROOT, "%.2f Kbps", bps / 1e3);
    }

    private static void run(TestRequest request, Runnable done, Probe probe) {
        run(request, null, done, probe);
    }

    private static void run(TestRequest request, List<String> given, Runnable done, Probe probe) {
        JSONObject config;
        try {
            config = new JSONObject(request.getCoreConfig());
        } catch (Exception e) {
            config = new JSONObject();
        }
        List<String> tags = given != null ? given : tags(request, config);
        int timeout = request.getTimeoutMs() > 0 ? request.getTimeoutMs() : 3000;
        int concurrency = Math.max(1, request.getMaxConcurrency());
        int started = generation.get();
        JSONObject parsed = config;
        new Thread(() -> {
            ExecutorService pool = Executors.newFixedThreadPool(concurrency);
            for (String tag : tags) {
                pool.execute(() -> {
                    try {
                        probe.run(tag, outbound(parsed, tag), timeout, generation.get() != started);
                    } catch (Exception ignored) {
                    }
                });
            }
            pool.shutdown();
            try {
                pool.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException ignored) {
            }
            done.run();
        }, "test-run").start();
    }

    /** The tags added to the request, else every proxy outbound of its config. */
    @SuppressWarnings("unchecked")
    private static List<String> tags(TestRequest request, JSONObject config) {
        Object added = GoSide.fields(request.refnum).get("outboundTags");
        if (added instanceof List) return new ArrayList<>((List<String>) added);
        List<String> tags = new ArrayList<>();
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            String tag = outbounds.optJSONObject(i).optString("tag");
            if (!tag.isEmpty() && !"direct".equals(tag) && !"block".equals(tag)) tags.add(tag);
        }
        return tags;
    }

    public static JSONObject outbound(JSONObject config, String tag) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject o = outbounds.optJSONObject(i);
            if (o != null && tag.equals(o.optString("tag"))) return o;
        }
        return new JSONObject();
    }

    /** Connects to the outbound's server, when it names one. */
    private static void dial(JSONObject outbound, int timeout) throws Exception {
        String server = outbound.optString("server");
        if (server.isEmpty()) return;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server, outbound.optInt("server_port")), timeout);
        }
    }

    public static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}

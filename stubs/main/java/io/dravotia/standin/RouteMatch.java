// Stand-in for the Go core's route test (outside code): matches one request (domain, IP, port,
// network, protocol, package name) against the rules of a core JSON config in order and reports the
// steps that matched and the outbound that decides, or the route's final outbound when no rule does.
// Matchers it cannot evaluate here (rule sets, processes, Wi-Fi) never match.
package io.dravotia.standin;

import java.net.InetAddress;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteMatch {
    private RouteMatch() {
    }

    public static String test(String configText, String domain, String ip, int port, String network,
                              String protocol, String packageName) {
        try {
            JSONObject config = new JSONObject(configText == null ? "" : configText);
            JSONObject route = config.optJSONObject("route");
            if (route == null) route = new JSONObject();
            JSONArray rules = route.optJSONArray("rules");
            JSONArray steps = new JSONArray();
            JSONObject result = new JSONObject();
            if (!domain.isEmpty()) result.put("domain", domain);
            result.put("destination", (ip.isEmpty() ? domain : ip) + ":" + port);
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                String matched = matches(rule, domain, ip, port, network, protocol, packageName);
                if (matched == null) continue;
                String action = rule.optString("action", "route");
                JSONObject step = new JSONObject();
                step.put("index", i);
                step.put("action", action);
                step.put("matched", matched);
                if (rule.has("outbound")) step.put("outbound", rule.getString("outbound"));
                steps.put(step);
                if (action.equals("route") || action.equals("reject") || action.equals("hijack-dns")) {
                    result.put("action", action);
                    if (action.equals("route")) result.put("outbound", rule.optString("outbound"));
                    result.put("is_final", false);
                    result.put("steps", steps);
                    return result.toString();
                }
            }
            String fin = route.optString("final", "");
            if (fin.isEmpty()) {
                JSONArray outbounds = config.optJSONArray("outbounds");
                if (outbounds != null && outbounds.length() > 0) fin = outbounds.getJSONObject(0).optString("tag");
            }
            result.put("action", "route");
            result.put("outbound", fin);
            result.put("is_final", true);
            result.put("steps", steps);
            return result.toString();
        } catch (Exception e) {
            return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /** What matched (e.g. "domain_suffix=example.com"), or null when the rule does not match. */
    private static String matches(JSONObject rule, String domain, String ip, int port, String network,
                                  String protocol, String packageName) throws Exception {
        StringBuilder why = new StringBuilder();
        boolean any = false;
        java.util.Iterator<String> keys = rule.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String hit;
            switch (key) {
                case "domain": hit = first(rule.getJSONArray(key), v -> domain.equalsIgnoreCase(v)); break;
                case "domain_suffix": hit = first(rule.getJSONArray(key), v -> {
                    String s = v.startsWith(".") ? v.substring(1) : v;
                    String d = domain.toLowerCase();
                    return !d.isEmpty() && (d.equals(s.toLowerCase()) || d.endsWith("." + s.toLowerCase()));
                }); break;
                case "domain_keyword": hit = first(rule.getJSONArray(key), v -> !domain.isEmpty() && domain.toLowerCase().contains(v.toLowerCase())); break;
                case "domain_regex": hit = first(rule.getJSONArray(key), v -> !domain.isEmpty() && Pattern.compile(v).matcher(domain).find()); break;
                case "ip_cidr": hit = first(rule.getJSONArray(key), v -> inCidr(ip, v)); break;
                case "port": hit = first(rule.getJSONArray(key), v -> v.equals(String.valueOf(port))); break;
                case "port_range": hit = first(rule.getJSONArray(key), v -> {
                    String[] ends = v.split(":", -1);
                    int lo = ends[0].isEmpty() ? 0 : Integer.parseInt(ends[0].trim());
                    int hi = ends.length < 2 || ends[1].isEmpty() ? 65535 : Integer.parseInt(ends[1].trim());
                    return port >= lo && port <= hi;
                }); break;
                case "package_name": hit = first(rule.getJSONArray(key), v -> v.equals(packageName)); break;
                case "network": hit = rule.getString(key).equalsIgnoreCase(network) ? network : null; break;
                case "protocol": hit = rule.getString(key).equalsIgnoreCase(protocol) ? protocol : null; break;
                case "ip_is_private": hit = rule.getBoolean(key) && isPrivate(ip) ? ip : null; break;
                case "action": case "outbound": case "invert": case "name": case "method": case "no_drop":
                case "override_address": case "override_port": case "sniffer": case "strategy":
                    continue;
                default: hit = null;
            }
            any = true;
            if (hit == null) {
                return rule.optBoolean("invert") ? "invert" : null;
            }
            if (why.length() > 0) why.append(", ");
            why.append(key).append('=').append(hit);
        }
        if (rule.optBoolean("invert")) return any ? null : "";
        return why.toString();
    }

    private interface Check {
        boolean test(String value) throws Exception;
    }

    private static String first(JSONArray values, Check check) throws Exception {
        for (int i = 0; i < values.length(); i++) {
            String v = String.valueOf(values.get(i));
            if (check.test(v)) return v;
        }
        return null;
    }

    private static boolean isPrivate(String ip) throws Exception {
        if (ip.isEmpty()) return false;
        InetAddress a = InetAddress.getByName(ip);
        return a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress();
    }

    private static boolean inCidr(String ip, String cidr) throws Exception {
        if (ip.isEmpty()) return false;
        int slash = cidr.indexOf('/');
        byte[] net = InetAddress.getByName(slash < 0 ? cidr : cidr.substring(0, slash)).getAddress();
        byte[] addr = InetAddress.getByName(ip).getAddress();
        if (net.length != addr.length) return false;
        int bits = slash < 0 ? net.length * 8 : Integer.parseInt(cidr.substring(slash + 1));
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((net[i / 8] & mask) != (addr[i / 8] & mask)) return false;
        }
        return true;
    }
}

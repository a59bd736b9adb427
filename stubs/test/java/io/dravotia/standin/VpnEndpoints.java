// Stand-in for the Go core's VPN endpoints (outside code): the VPN status watch and the sign-in
// answers of Instance. Each openconnect/openvpn outbound or endpoint of the running config is a
// VPN endpoint; one configured without a password asks for credentials (a challenge), and an
// answer with a password connects it. The answers received are kept in [answers].
package io.dravotia.standin;

import io.dravotia.mobile.VPNStatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnEndpoints {

    /** Every answer received: endpoint tag, challenge id, response JSON. */
    public static final List<String[]> answers = new CopyOnWriteArrayList<>();

    private static final Map<CoreInstance, VpnEndpoints> watched =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final VPNStatusListener listener;
    private final Map<String, JSONObject> states = new LinkedHashMap<>();

    private VpnEndpoints(VPNStatusListener listener) {
        this.listener = listener;
    }

    static boolean watch(CoreInstance core, VPNStatusListener listener) {
        VpnEndpoints endpoints = new VpnEndpoints(listener);
        for (String list : new String[]{"outbounds", "endpoints"}) {
            JSONArray items = core.config.optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String type = item.optString("type");
                if (!type.equals("openconnect") && !type.equals("openvpn")) continue;
                String tag = item.optString("tag");
                endpoints.states.put(tag, item.optString("password").isEmpty()
                        ? challenge(tag, item.optString("username"))
                        : connected(tag));
            }
        }
        if (endpoints.states.isEmpty()) return false;
        watched.put(core, endpoints);
        endpoints.publish();
        return true;
    }

    static void submit(CoreInstance core, String tag, String challengeId, String response) {
        VpnEndpoints endpoints = watched.get(core);
        JSONObject state = endpoints == null ? null : endpoints.states.get(tag);
        JSONObject pending = state == null ? null : state.optJSONObject("challenge");
        if (pending == null || !pending.optString("id").equals(challengeId)) {
            throw new RuntimeException("no pending challenge " + challengeId + " for " + tag);
        }
        answers.add(new String[]{tag, challengeId, response});
        String password;
        try {
            password = new JSONObject(response).optString("password");
        } catch (JSONException e) {
            throw new RuntimeException("bad response: " + e.getMessage(), e);
        }
        endpoints.states.put(tag, password.isEmpty() ? failed(tag, "authentication failed", true) : connected(tag));
        endpoints.publish();
    }

    static void cancel(CoreInstance core, String tag, String challengeId) {
        VpnEndpoints endpoints = watched.get(core);
        if (endpoints == null || !endpoints.states.containsKey(tag)) return;
        endpoints.states.put(tag, failed(tag, "sign-in cancelled", false));
        endpoints.publish();
    }

    private void publish() {
        listener.onVPNStatus(new JSONArray(states.values()).toString());
    }

    private static JSONObject challenge(String tag, String username) {
        try {
            return new JSONObject().put("tag", tag).put("state", "connecting").put("challenge",
                    new JSONObject().put("endpoint_tag", tag).put("id", "1").put("kind", "credentials")
                            .put("username", username));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject connected(String tag) {
        try {
            return new JSONObject().put("tag", tag).put("state", "connected").put("connected", true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject failed(String tag, String error, boolean authFailed) {
        try {
            return new JSONObject().put("tag", tag).put("state", "error").put("error", error)
                    .put("auth_failed", authFailed);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}

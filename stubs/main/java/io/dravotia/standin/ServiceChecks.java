// Stand-in for the Go core (outside code, no served package): the service-check definitions of
// io.dravotia.mobile.Mobile.parseServiceChecks. A document is JSON
// {version, revision, categories:[{id,name,icon}], checks:[{id,name,category,url}]}; each check is
// one HTTP request to its url. The empty text stands for the core's bundled document below.
package io.dravotia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;

public final class ServiceChecks {
    private ServiceChecks() {
    }

    /** The bundled definitions: plain web reachability checks. */
    static final String BUNDLED = "{\"version\":1,\"revision\":1,"
            + "\"categories\":[{\"id\":\"web\",\"name\":\"Web\",\"icon\":\"\"}],"
            + "\"checks\":[{\"id\":\"example\",\"name\":\"Example\",\"category\":\"web\",\"url\":\"https://www.example.com/\"},"
            + "{\"id\":\"generate_204\",\"name\":\"Connectivity\",\"category\":\"web\",\"url\":\"https://www.gstatic.com/generate_204\"}]}";

    /**
     * Validates a definitions document ("" for the bundled one) and returns it normalized: only the
     * known keys, every check with an id and an http(s) url. Throws on anything else.
     */
    public static JSONObject parse(String text) throws Exception {
        JSONObject doc = new JSONObject(text == null || text.isEmpty() ? BUNDLED : text);
        JSONObject out = new JSONObject();
        out.put("version", doc.getInt("version"));
        out.put("revision", doc.optLong("revision"));
        JSONArray categories = new JSONArray();
        JSONArray inCategories = doc.optJSONArray("categories");
        for (int i = 0; inCategories != null && i < inCategories.length(); i++) {
            JSONObject c = inCategories.getJSONObject(i);
            categories.put(new JSONObject().put("id", c.getString("id")).put("name", c.optString("name", c.getString("id")))
                    .put("icon", c.optString("icon")));
        }
        JSONArray checks = new JSONArray();
        JSONArray inChecks = doc.getJSONArray("checks");
        for (int i = 0; i < inChecks.length(); i++) {
            JSONObject c = inChecks.getJSONObject(i);
            String url = c.getString("url");
            String scheme = new URL(url).getProtocol();
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new IllegalArgumentException("check " + c.getString("id") + ": not an http(s) url");
            }
            checks.put(new JSONObject().put("id", c.getString("id")).put("name", c.optString("name", c.getString("id")))
                    .put("category", c.optString("category")).put("url", url));
        }
        out.put("categories", categories);
        out.put("checks", checks);
        return out;
    }
}

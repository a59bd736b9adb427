package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.ktx.HttpGetOptions
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.httpGet
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.route.RuleSets
import java.io.File

/**
 * The route repository: an index of the rule sets rules may name (stored for
 * [RouteManager.catalog]) and of remote route profiles bundled by country. Fetched through the
 * rule-set mirror ([DataStore.rulesetMirror]) when one is set.
 */
object RouteRepo {

    const val INDEX_URL = "https://raw.githubusercontent.com/example-org/routeprofiles/main/index.json"
    private const val BUNDLES_FILE = "route_bundles.json"

    /** A remote route profile of a bundle. */
    class Entry(val name: String, val url: String)

    /** The remote route profiles for one [country]. */
    class Bundle(val country: String, val entries: List<Entry>)

    /** The bundles the last [refresh] stored; none before the first. */
    fun bundles(): List<Bundle> {
        val file = File(app.filesDir, BUNDLES_FILE)
        if (!file.isFile) return emptyList()
        val list = runCatching { JsonInput.parseValue(file.readText()) as? JsonArray }.getOrNull() ?: return emptyList()
        return list.filterIsInstance<JsonObject>().map { bundle ->
            Bundle(bundle.string("country"), bundle.array("profiles").filterIsInstance<JsonObject>().map {
                Entry(it.string("name"), it.string("url"))
            })
        }
    }

    /**
     * Downloads the index (`{"rule_sets": [{tag, url, format}], "bundles": [{country, profiles:
     * [{name, url}]}]}`) and stores its rule sets and bundles. Null when done, else the error.
     */
    fun refresh(): String? {
        val response = httpGet(RuleSets.mirrorLink(INDEX_URL, DataStore.rulesetMirror), HttpGetOptions())
        if (!response.ok) return response.error
        val index = JsonInput.parseObjectOrNull(String(response.data, Charsets.UTF_8)) ?: return "not a JSON object"
        File(app.filesDir, RouteManager.CATALOG_FILE).writeText(index.array("rule_sets").toCompact())
        File(app.filesDir, BUNDLES_FILE).writeText(index.array("bundles").toCompact())
        return null
    }
}

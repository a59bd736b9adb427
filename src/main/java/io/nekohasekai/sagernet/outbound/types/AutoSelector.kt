package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.BuildResult
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.addIssue

/**
 * A profile that runs the best-ranked profiles of some groups ([gids]): [pool] holds the ranked
 * candidates, [lastBuilt] the ones the last start ran, [history] what ran when, [pinnedID] the
 * member the user chose.
 */
class AutoSelector : Outbound("autoselector") {

    class HistoryEntry(val at: Long, val ids: List<Long>, val names: List<String>)

    var gids: MutableList<Long> = mutableListOf()
    var pool: MutableList<Long> = mutableListOf()
    var lastBuilt: MutableList<Long> = mutableListOf()
    var lastBuiltAt = 0L
    var test_url = ""
    var countries = ""
    var tier_count = 1

    /** The member the user pinned; negative: the core chooses. */
    var pinnedID = -1L

    val history: MutableList<HistoryEntry> = mutableListOf()

    override fun hasServerEndpoint(): Boolean = false

    override fun displayType(): String = "Auto Selector"

    override fun displayAddress(): String = "${lastBuilt.size}/${pool.size}"

    /** Notes a start: the profiles [ids] ran under [names] at [at] (seconds); the newest 20 are kept. */
    fun recordHistory(ids: List<Long>, names: Map<Long, String>, at: Long) {
        history.add(0, HistoryEntry(at, ids.toList(), ids.map { names[it].orEmpty() }))
        while (history.size > HISTORY_SIZE) history.removeAt(history.size - 1)
    }

    private companion object {
        const val HISTORY_SIZE = 20
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "autoselector") return false
        super.parseFromJson(json)
        fun ids(key: String) = json.array(key).map { JsonValues.toDouble(it).toLong() }.toMutableList()
        gids = ids("gids")
        pool = ids("pool")
        lastBuilt = ids("last_built")
        lastBuiltAt = json.integer("last_built_at")
        test_url = json.string("test_url")
        countries = json.string("countries")
        if (json.contains("tier_count")) tier_count = json.int("tier_count")
        pinnedID = if (json.contains("pinned_id")) json.integer("pinned_id") else -1L
        history.clear()
        for (item in json.array("history")) {
            val o = item as? JsonObject ?: continue
            history.add(HistoryEntry(o.integer("at"), o.array("ids").map { JsonValues.toDouble(it).toLong() }, o.array("names").strings()))
        }
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { json ->
        fun ids(values: List<Long>) = JsonArray().also { a -> values.forEach { a.add(it) } }
        json["gids"] = ids(gids)
        json["pool"] = ids(pool)
        json["last_built"] = ids(lastBuilt)
        if (lastBuiltAt > 0) json["last_built_at"] = lastBuiltAt
        if (test_url.isNotEmpty()) json["test_url"] = test_url
        if (countries.isNotEmpty()) json["countries"] = countries
        json["tier_count"] = tier_count
        if (pinnedID >= 0) json["pinned_id"] = pinnedID
        if (history.isNotEmpty()) json["history"] = JsonArray().also { a ->
            history.forEach { h -> a.add(jsonObjectOf("at" to h.at, "ids" to ids(h.ids), "names" to JsonValues.stringArray(h.names))) }
        }
    }

    /** The selector has no outbound of its own: the config generator builds its members. */
    override fun build(context: BuildContext): BuildResult = BuildResult(JsonObject())

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "test_url", AutoSelectorChecks.autoSelectorUrl(test_url), test_url)
        addIssue(issues, Severity.Error, "countries", AutoSelectorChecks.autoSelectorCountries(countries), countries)
        addIssue(issues, Severity.Error, "tier_count", AutoSelectorChecks.autoSelectorTierCount(tier_count), tier_count.toString())
    }
}

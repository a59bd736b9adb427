package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.ktx.HttpGetOptions
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.httpGet
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteShare

/**
 * Remote route profiles: the rules at a profile's [RouteProfile.remote_url] (a share link, a
 * profile JSON or a bare rule array) replace the profile's remote rules; its own rules stay.
 */
object RemoteRouteUpdater {

    /** Fetches [profile]'s remote rules and saves it; null when done, else why not. */
    fun update(profile: RouteProfile): String? {
        val copy = profile.copy()
        val warnings = ArrayList<String>()
        fetchInto(copy, warnings)?.let { return it }
        warnings.forEach { Logs.w("[Routing] ${profile.name}: $it") }
        RouteManager.save(copy)
        return null
    }

    /**
     * Downloads [copy]'s remote URL into [copy]: its remote rules, default outbound and last update
     * time (the fetched name only when it has none). Import warnings go to [warnings]. Returns null
     * when done, else the error; [copy] is left as it was then.
     */
    fun fetchInto(copy: RouteProfile, warnings: MutableList<String>): String? {
        val url = copy.remote_url.trim()
        if (url.isEmpty()) return app.getString(R.string.route_remote_no_url)
        val response = httpGet(url, HttpGetOptions())
        if (!response.ok) return response.error
        val imported = RouteShare.fromShareInput(String(response.data, Charsets.UTF_8), RouteManager.profileIdResolver())
        val src = imported.profile ?: return imported.fatal
        warnings.addAll(imported.warnings)
        replaceRules(copy, src)
        if (copy.name.isBlank()) copy.name = src.name
        copy.remote_last_update = System.currentTimeMillis() / 1000
        return null
    }

    /** [target]'s remote rules become [src]'s rules (marked remote), after its own; the default outbound is [src]'s. */
    fun replaceRules(target: RouteProfile, src: RouteProfile) {
        val rules = target.rules.filterTo(ArrayList()) { !it.remote }
        src.rules.mapTo(rules) { rule -> rule.copy().also { it.remote = true } }
        target.rules = rules
        target.default_outbound_id = src.default_outbound_id
    }

    /** What a remote update may change: equal fingerprints mean there is nothing to save. */
    fun routeFingerprint(profile: RouteProfile): Any =
        profile.default_outbound_id to profile.rules.map { it.toJson().toCompact() }
}

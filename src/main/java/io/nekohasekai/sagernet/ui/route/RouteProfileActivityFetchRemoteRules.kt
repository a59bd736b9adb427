/*
 * Fetches a route profile's remote rules on the IO dispatcher into a copy. Only on success does it
 * move the rules, default outbound, update time and possibly the name onto the profile. It then
 * loads server names and app labels off the main thread and stores them, with the warnings, in the
 * model. Finally it marks the editor dirty, redraws and shows a summary. The finally block clears
 * model.fetching on every exit, including exceptions.
 */
package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.group.RemoteRouteUpdater
import io.nekohasekai.sagernet.route.RouteProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RouteProfileActivity.fetchRemoteRules(profile: RouteProfile) {
    // Fetch into a scratch copy so a failed fetch leaves the profile
    // untouched.
    try {
        val copy = profile.copy()
        val warnings = ArrayList<String>()
        // A non-null result counts as failure and is shown to the user; the header is rebound
        // first so it stops showing the fetch in progress.
        val error = withContext(Dispatchers.IO) { RemoteRouteUpdater.fetchInto(copy, warnings) }
        if (error != null) {
            model.fetching = false
            headerAdapter.holder?.bindRemoteState()
            message(R.string.route_profile_fetch_failed, error)
            return
        }
        profile.rules = copy.rules
        profile.default_outbound_id = copy.default_outbound_id
        profile.remote_last_update = copy.remote_last_update
        // The fetched name is taken only when the profile's own name is blank.
        if (profile.name.isBlank()) profile.name = copy.name
        nameRules(profile)
        val (servers, labels) = withContext(Dispatchers.IO) {
            val ids = profile.rules.map { it.outbound_id }
            RouteServers.names(ids) to appLabels(labelledPackages(profile.rules))
        }
        model.servers = servers
        model.appLabels = labels
        model.warnings = warnings
        model.fetching = false
        // The fetched rules are not saved yet.
        markDirty()
        refreshAll()
        val remoteCount = profile.rules.count { it.remote }
        val summary = getString(R.string.route_profile_fetched, remoteCount)
        // Warnings get their own title and are listed below the summary.
        if (warnings.isEmpty()) {
            message(R.string.route_profile_fetched_title, summary)
        } else {
            val body = summary + "\n\n" + warnings.joinToString("\n")
            message(R.string.route_profile_fetched_warnings_title, body)
        }
    } finally {
        model.fetching = false
    }
}

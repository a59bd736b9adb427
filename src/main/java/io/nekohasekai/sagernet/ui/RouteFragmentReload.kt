/*
 * Pushes the reloaded profiles, selected id and usage text to the adapter, but only while the
 * fragment has a view.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.route.RouteProfile

internal fun RouteFragment.submitReload(
    profiles: List<RouteProfile>,
    selectedId: Long,
    usage: Map<Long, String>
) {
    if (view != null) {
        adapter.submit(profiles, selectedId, usage)
    }
}

/*
 * Looks up an optional server's name and the packages' labels together.
 */
package io.nekohasekai.sagernet.ui.route

internal fun RouteProfileActivity.resolvePairs(
    server: Long?,
    packages: List<String>,
): Pair<Map<Long, String>, Map<String, String>> = RouteServers.names(listOfNotNull(server)) to appLabels(packages)

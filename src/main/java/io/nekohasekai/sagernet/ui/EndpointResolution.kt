package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.scan.EndpointSource
import io.nekohasekai.sagernet.scan.EndpointSources

/**
 * Resolve the endpoints of the IP list [listId]. Null when resolving fails; the error is logged.
 */
fun resolveEndpoints(listId: Long) = try {
    // Only Exception subclasses are caught and turned into null; Errors still propagate.
    EndpointSources.resolve(EndpointSource(EndpointSource.Mode.IpList, listId = listId))
} catch (e: Exception) {
    Logs.w(e)
    null
}

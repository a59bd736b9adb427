package io.nekohasekai.sagernet.outbound

import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * Outcome of building one outbound: the [json] config, and an [error] that is empty on success.
 */
class BuildResult(
    @JvmField val json: JsonObject,
    @JvmField val error: String = "",
) {
    /**
     * An empty error is the only success signal; json is set either way.
     */
    val ok: Boolean get() = error.isEmpty()
}

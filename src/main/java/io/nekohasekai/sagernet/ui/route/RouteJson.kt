package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteShare

/** Route profiles passed as JSON (an editor's draft, a test request). */
object RouteJson {

    /** The profile in [json] ([RouteProfile.toJson] or a shared profile); throws when it does not parse. */
    @JvmStatic
    fun profileFromJson(json: String): RouteProfile {
        val imported = RouteShare.fromShareInput(json, RouteManager.profileIdResolver())
        return imported.profile ?: throw IllegalArgumentException(imported.fatal)
    }
}

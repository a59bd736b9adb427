package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.ktx.readableMessage
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The subscription side's work on a group's profiles. */
object SubscriptionClient {

    /**
     * Replaces the server name of each of the group's profiles [ids] by the first address it
     * resolves to. Returns one line per profile that failed, or "" when all resolved.
     */
    suspend fun resolveProfiles(groupId: Long, ids: List<Long>): String = withContext(Dispatchers.IO) {
        val errors = ArrayList<String>()
        for (entity in ProfileManager.getProfiles(ids)) {
            if (entity.groupId != groupId) continue
            val bean = entity.outbound
            val host = bean.server
            if (host.isEmpty() || host.isIpAddress()) continue
            try {
                bean.server = InetAddress.getAllByName(host).first().hostAddress!!
                ProfileManager.updateProfile(entity.putOutbound(bean))
            } catch (e: Exception) {
                errors.add("${entity.displayName()}: ${e.readableMessage}")
            }
        }
        errors.joinToString("\n")
    }
}

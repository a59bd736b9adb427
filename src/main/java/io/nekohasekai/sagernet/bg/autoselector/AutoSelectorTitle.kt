package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.bg.ServiceNotification
import io.nekohasekai.sagernet.database.ProxyEntity

/** The notification title of the profile. */
internal object AutoSelectorTitle {
    /**
     * Delegates wholly to the service notification's title generator.
     */
    suspend fun title(profile: ProxyEntity): String = ServiceNotification.genTitle(profile)
}

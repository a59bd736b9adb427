/*
 * Asks SubscriptionClient to refresh this group by id, passing true.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.group.SubscriptionClient

suspend fun refreshSubscription(
    group: ProxyGroup,
) {
    SubscriptionClient.refreshGroup(group.id, true)
}

/*
 * Forwards each group change, with its possibly null affected profile ids, to the auto selector
 * runtime.
 */
package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.group.SubscriptionQueue

class AutoSelectorGroupListener : SubscriptionQueue.GroupChangedListener {
    override fun onGroupChanged(groupId: Long, affectedProfileIds: List<Long>?) {
        AutoSelectorRuntime.onGroupChanged(groupId, affectedProfileIds)
    }
}

/*
 * Bundles an id and a value into one function. Id 0 sends the value as a title to the callback
 * argument, 1 tests pool membership, and any other id tests live membership.
 */
package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback

class AutoSelectorNotifyOrMemberCheck(id: Int, value: Any) : (Any?) -> Any? {
    private val id: Int = id
    private val value: Any = value
    override fun invoke(p1: Any?): Any? {
        return when (id) {
            0 -> AutoSelectorUpdateLoop.notifyUpdate(value as String, p1 as ISagerNetServiceCallback)
            1 -> AutoSelectorGroupChanged.isPoolMemberGone(value as Set<Long>, p1 as Long)
            else -> AutoSelectorGroupChanged.isLiveMemberGone(value as Set<Long>, p1 as Long)
        }
    }
}

package io.nekohasekai.sagernet.bg.autoselector

import io.dravotia.mobile.AutoSelectorStatus as CoreStatus
import io.dravotia.mobile.Instance

/** The running core's auto selector group [groupTag]: its state, a recheck of its members, the member it uses. */
class AutoSelectorCore(private val instance: Instance, private val groupTag: String) {

    /** The group's state as the core reports it now; null when the core runs no such group. */
    fun sample(): CoreStatus? {
        val all = instance.queryAutoSelectors() ?: return null
        while (all.hasNext()) {
            val status = all.next()
            if (status.tag == groupTag) return status
        }
        return null
    }

    /** Has the core probe the members again now. */
    fun recheck() = instance.autoSelectorAction(groupTag, "recheck", "")

    /** Pins the member outbound [tag]; an empty tag lets the core choose again. */
    fun select(tag: String) = instance.autoSelectorAction(groupTag, "select", tag)
}

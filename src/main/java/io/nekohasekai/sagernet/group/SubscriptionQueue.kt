package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs subscription refreshes one at a time and tells listeners which groups changed. */
object SubscriptionQueue {

    /** Told after a group's profiles changed; [affectedProfileIds] null = the whole group. */
    interface GroupChangedListener {
        fun onGroupChanged(groupId: Long, affectedProfileIds: List<Long>?)
    }

    private val listeners = CopyOnWriteArrayList<GroupChangedListener>()
    private val mutex = Mutex()
    private val pending = MutableStateFlow(0)

    fun addListener(listener: GroupChangedListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: GroupChangedListener) {
        listeners.remove(listener)
    }

    /** A group's profiles changed in a way the running service must reload. */
    fun reloadNeeded(gid: Long) = notifyChanged(gid, null)

    fun notifyChanged(gid: Long, ids: List<Long>?) {
        for (listener in listeners) listener.onGroupChanged(gid, ids)
    }

    /** Queues a refresh of group [id]. */
    fun refreshGroup(id: Long, interactive: Boolean, userInitiated: Boolean) {
        pending.update { it + 1 }
        runOnDefaultDispatcher {
            try {
                mutex.withLock { SubscriptionClient.update(id, interactive, userInitiated) }
            } catch (e: Exception) {
                Logs.w(e)
            } finally {
                pending.update { it - 1 }
            }
        }
    }

    /** Suspends until no refresh is queued or running. */
    suspend fun awaitIdle() {
        pending.first { it == 0 }
    }
}

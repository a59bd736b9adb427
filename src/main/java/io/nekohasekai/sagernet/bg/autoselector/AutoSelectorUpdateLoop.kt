package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback

/**
 * Forwards every queued auto selector update to the callbacks of the binder it was queued for.
 */
internal object AutoSelectorUpdateLoop {

    suspend fun run() {
        // Each queued title is broadcast to every callback registered on the service it was queued
        // with.
        for ((service, title) in AutoSelectorRuntime.updates) {
            service.broadcast { callback ->
                notifyUpdate(title, callback)
            }
        }

    }

    fun notifyUpdate(title: String, callback: ISagerNetServiceCallback) {
        callback.cbAutoSelectorUpdate(title)
    }
}

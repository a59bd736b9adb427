package io.nekohasekai.sagernet.bg.test

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Outbound tags in use by running core tests; a test waits until none of its tags is held. */
object TestTags {

    private val lock = Mutex()
    private val held = HashSet<String>()

    suspend fun <T> holding(tags: List<String>, block: suspend () -> T): T {
        while (true) {
            val taken = lock.withLock { if (tags.none { it in held }) held.addAll(tags) else false }
            if (taken) break
            delay(50)
        }
        try {
            return block()
        } finally {
            lock.withLock { held.removeAll(tags.toSet()) }
        }
    }
}

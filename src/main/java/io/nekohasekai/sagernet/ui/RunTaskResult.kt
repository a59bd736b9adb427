package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a suspending backup task in a coroutine scope and returns its result.
 */
suspend fun runTaskResult(work: suspend () -> Any?): Any? {
    // The work runs on the IO pool, so a main-thread caller only suspends.
    return withContext(Dispatchers.IO) {
        work()
    }
}

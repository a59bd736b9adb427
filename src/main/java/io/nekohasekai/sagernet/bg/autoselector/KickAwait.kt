/*
 * Suspends until a kick arrives, so the monitor loop can wake early.
 */
package io.nekohasekai.sagernet.bg.autoselector

internal suspend fun AutoSelectorRuntime.Run.awaitKick() {
    kick.receive()
}

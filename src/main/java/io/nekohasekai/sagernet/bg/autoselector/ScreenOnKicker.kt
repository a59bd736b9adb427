/*
 * Wakes the run's monitor loop when the screen turns on, and ignores screen-off values.
 */
package io.nekohasekai.sagernet.bg.autoselector

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenOnKicker(private val run: AutoSelectorRuntime.Run) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) run.kick.trySend(Unit)
    }
}

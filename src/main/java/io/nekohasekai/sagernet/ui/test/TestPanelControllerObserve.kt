package io.nekohasekai.sagernet.ui.test

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal fun TestPanelController.observe(scope: CoroutineScope) {
    scope.launch {
        // Renders every state emission; only the poll loop below filters out repeated running
        // values.
        TestSessionClient.state.collect { render(it) }
    }
    // Status poll loop: refreshes the status every 1s only while a task is running (latest
    // emission wins via collectLatest, so a repeated running value doesn't spawn a duplicate
    // loop). Delay-first, so the first refresh happens one second after the task starts.
    scope.launch {
        TestSessionClient.state.map { it.running }.distinctUntilChanged()
            .collectLatest { running ->
                if (!running) return@collectLatest
                while (true) {
                    delay(1000L)
                    rendered?.let { renderStatus(it) }
                }
            }
    }
}

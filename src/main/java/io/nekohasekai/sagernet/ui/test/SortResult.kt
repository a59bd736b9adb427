/*
 * Reports a group sort result on the main thread with a snackbar, and then notifies the onSorted
 * listener.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar
import kotlinx.coroutines.CoroutineScope

internal class SortResult(
    private val controller: TestPanelController,
    private val sorted: Boolean,
    private val fastest: Long?,
    private val groupId: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (!controller.fragment.isAdded) return
        snackbar(
            controller.fragment,
            if (sorted) R.string.test_panel_sorted else R.string.test_panel_sort_busy,
        ).show()
        // The listener is called only when sorting succeeded and a fastest profile id is known.
        if (sorted && fastest != null) controller.onSorted?.invoke(groupId, fastest)
    }
}

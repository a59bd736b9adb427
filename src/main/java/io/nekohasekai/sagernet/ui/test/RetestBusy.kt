/*
 * Shows the test-busy snackbar, but only while the fragment is still attached.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar
import kotlinx.coroutines.CoroutineScope

internal class RetestBusy(private val controller: TestPanelController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (controller.fragment.isAdded)
            snackbar(controller.fragment, R.string.profiles_test_busy).show()
    }
}

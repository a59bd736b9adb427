package io.nekohasekai.sagernet.ui.scan

import android.view.Menu
import androidx.appcompat.view.menu.MenuBuilder
import androidx.work.WorkQuery
import io.nekohasekai.sagernet.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Offers a choice between starting over and rescanning when the session already has results. */
suspend fun ResolverScanActivity.startClicked() {
    // Without a fresh row there is nothing to start.
    val scan = model.freshRow() ?: return
    // Counting runs on the IO dispatcher.
    val count = withContext(Dispatchers.IO) { ScannerUi.resultCount(scan) }
    if (count > 0) {
        // Existing results: let the user choose where the scan continues.
        val popup = WorkQuery(this, binding!!.startButton)
        val menu = popup.mUniqueWorkNames as MenuBuilder
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.scan_resolver_from_beginning)
        menu.add(Menu.NONE, 2, 1, R.string.scan_resolver_rescan)
        popup.setOnMenuItemClickListener { item ->
            launchAction {
                // Id 1 starts over; any other id, here only 2, rescans.
                if (item.itemId == 1) startFromBeginning() else rescan()
            }
            true
        }
        popup.show()
    } else {
        // No results yet, so no choice is offered.
        startFromBeginning()
    }
}

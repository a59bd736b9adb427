/*
 * Loads the repository's country bundles on the IO dispatcher, then lists their countries in a
 * dialog. Tapping a country passes that bundle's entries to RouteImports.promptRemote for import.
 * An empty bundle list shows a message instead.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RouteRepo
import io.nekohasekai.sagernet.ui.route.RouteImports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Picks a repository country bundle and offers its entries for import.
internal suspend fun RouteFragment.showDownloadProfiles() {
    val bundles = withContext(Dispatchers.IO) {
        RouteRepo.bundles()
    }
    // Without an AppCompatActivity host nothing is shown, even though the bundles have already
    // been loaded.
    val host = activity as? AppCompatActivity ?: return
    if (bundles.isEmpty()) {
        message(
            R.string.route_download_profiles,
            getString(R.string.route_download_empty)
        )
        return
    }
    // Item positions match bundle indices, so which selects bundles[which].
    MaterialAlertDialogBuilder(host)
        .setTitle(R.string.route_download_profiles)
        .setItems(
            Array(bundles.size) { bundles[it].country }
        ) { _, which ->
            RouteImports.promptRemote(host, bundles[which].entries)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/*
 * Refreshes the route repository on the IO dispatcher and counts catalog profiles and country
 * bundles after the refresh. It then closes the progress dialog and reports either the counts in a
 * snackbar or the failure text.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.RouteRepo
import io.nekohasekai.sagernet.ktx.snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RouteFragment.refreshRepository(dialog: AlertDialog) {
    val (failure, profileCount, countryCount) = withContext(Dispatchers.IO) {
        Triple(
            RouteRepo.refresh(),
            RouteManager.catalog().size,
            RouteRepo.bundles().size
        )
    }
    dialog.dismiss()
    progressDialog = null
    // A null refresh result is treated as success, and any other value is shown as the failure.
    if (failure == null) {
        snackbar(
            getString(R.string.route_repo_done, profileCount, countryCount)
        ).show()
    } else {
        message(
            R.string.route_refresh_repo,
            getString(R.string.route_repo_failed, failure)
        )
    }
}

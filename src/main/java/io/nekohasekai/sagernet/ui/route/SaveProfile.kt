/*
 * Saves the edited profile off the main thread and reports how many empty rules were dropped. It
 * then hands the saved id back to the caller as the savedId extra and closes the editor.
 */
package io.nekohasekai.sagernet.ui.route

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.route.RouteDns
import io.nekohasekai.sagernet.route.RouteProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RouteProfileActivity.saveProfile(
    removed: Int,
    toSave: RouteProfile,
    storedDns: RouteDns?,
    opened: RouteDns?,
) {
    try {
        val id =
            withContext(Dispatchers.IO) {
                saveProfileAndHistory(toSave, storedDns, opened)
            }
        if (removed > 0) {
            Toast.makeText(
                this,
                resources.getQuantityString(
                    R.plurals.route_profile_empty_rules_removed,
                    removed,
                    removed,
                ),
                Toast.LENGTH_SHORT,
            ).show()
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("savedId", id))
        finish()
    } finally {
        // This is in finally, so the saving flag is cleared after a failure too; an exception from
        // the save still propagates once it has run.
        model.saving = false
    }
}

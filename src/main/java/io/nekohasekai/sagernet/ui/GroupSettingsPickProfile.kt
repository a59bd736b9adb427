/*
 * Looks up the current profile on the IO dispatcher, then opens ProfileSelectActivity through the
 * launcher, adding it as "selected" only when the lookup found one.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import io.nekohasekai.sagernet.database.ProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GroupSettingsActivity.pickProfile(
    launcher: ActivityResultLauncher<Intent>,
    current: Long,
) {
    val existing = withContext(Dispatchers.IO) { ProfileManager.getProfile(current) }
    launcher.launch(Intent(this, ProfileSelectActivity::class.java).apply {
        if (existing != null) putExtra("selected", existing)
    })
}

/*
 * Lets one View.OnClickListener type serve six BackupFragment buttons, passing the fragment and
 * the clicked view to the handler that classId picks.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

// Shared click listener: classId selects which BackupFragment button handler runs.
class BackupFragmentClickListener(
    val fragment: BackupFragment,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Values 0 to 4 pick fixed handlers; any other classId, negative ones included, opens
        // settings.
        when (classId) {
            0 -> BackupFragment.onBackupClicked(fragment, view)
            1 -> BackupFragment.onRestoreClicked(fragment, view)
            2 -> BackupFragment.onExportClicked(fragment, view)
            3 -> BackupFragment.onBackupToWebDavClicked(fragment, view)
            4 -> BackupFragment.onRestoreFromWebDavClicked(fragment, view)
            else -> BackupFragment.onSettingsClicked(fragment, view)
        }
    }
}

package io.nekohasekai.sagernet.ui

import android.view.View

// Shared click listener: classId selects which BackupFragment button handler runs.
class BackupFragmentExternalSyntheticLambda2(
    val fragment: BackupFragment,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // One listener class serves six buttons. Any classId from 5 up, or a negative one, runs
        // onSettingsClicked.
        when (classId) {
            0 -> BackupFragment.onBackupClicked(fragment, view)
            1 -> BackupFragment.onRestoreClicked(fragment, view)
            2 -> BackupFragment.onExportClicked(fragment, view)
            3 -> BackupFragment.onWebDavClicked(fragment, view)
            4 -> BackupFragment.onDeleteClicked(fragment, view)
            else -> BackupFragment.onSettingsClicked(fragment, view)
        }
    }
}

package io.nekohasekai.sagernet.ui

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

// Shared activity result callback: classId selects the create or open handler.
class BackupFragmentDocumentCallback(
    val fragment: BackupFragment,
    val classId: Int,
) : ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) {
        // The result may be null. The cast to Uri? passes null through instead of throwing.
        when (classId) {
            0 -> BackupFragment.onCreateUriResult(fragment, result as Uri?)
            else -> BackupFragment.onOpenUriResult(fragment, result as Uri?)
        }
    }
}

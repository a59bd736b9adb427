package io.nekohasekai.sagernet.ui

import android.content.DialogInterface

// Shared dismiss listener: classId selects which handler receives the captured callback.
class BackupFragmentExternalSyntheticLambda18(
    val classId: Int,
    val function: () -> Unit,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        // Any classId other than 0 goes to VpnRequestActivity. The same callback and dialog are
        // passed through.
        when (classId) {
            0 -> BackupFragment.onDismissRestore(function, dialog)
            else -> VpnRequestActivity.Companion.onDismissVpn(function, dialog)
        }
    }
}

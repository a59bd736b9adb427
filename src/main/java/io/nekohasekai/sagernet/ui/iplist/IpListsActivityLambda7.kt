package io.nekohasekai.sagernet.ui.iplist

import android.content.DialogInterface
import io.nekohasekai.sagernet.ui.ThemedActivity

// Forwards a dialog dismissal to the owning activity's handler selected by classId.
class IpListsActivityLambda7(val activity: ThemedActivity, val classId: Int) : DialogInterface.OnDismissListener {
  /**
   * Any classId other than 0 casts to IpListEditActivity, so a mismatched activity throws on
   * dismissal.
   */
  override fun onDismiss(dialog: DialogInterface) = when(classId) {
    0 -> IpListsActivity.onDialogDismissed(activity as IpListsActivity, dialog)
    else -> IpListEditActivity.onDialogDismissed(activity as IpListEditActivity, dialog)
  }
}

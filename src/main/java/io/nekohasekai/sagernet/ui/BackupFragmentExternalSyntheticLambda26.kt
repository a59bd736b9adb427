/*
 * Adapts one View.OnClickListener type to four button handlers in BackupFragment,
 * IpListEditActivity, IpListTexts and SelectionMode, each receiving captured values, the owning
 * AlertDialog and the clicked view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sagernet.database.backup.BackupRestore
import io.nekohasekai.sagernet.databinding.LayoutImportBinding
import io.nekohasekai.sagernet.ui.iplist.IpListEditActivity
import io.nekohasekai.sagernet.ui.iplist.IpListTexts
import io.nekohasekai.sagernet.ui.profiles.SelectionMode
import java.util.HashSet
import kotlin.jvm.internal.Ref

// Shared click listener for dialog buttons: classId selects the handler and how the captured values are read.
class BackupFragmentExternalSyntheticLambda26(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val dialog: AlertDialog,
    val fourth: Any?,
    val classId: Int,
) : View.OnClickListener {

    /**
     * Reorders its arguments into first=text, second=activity, third=set, fourth=ref and fixes
     * classId to 1, which matches the casts in onClick.
     */
    constructor(
        text: TextInputEditText,
        dialog: AlertDialog,
        activity: IpListEditActivity,
        set: HashSet<*>,
        ref: Ref.ObjectRef<*>,
    ) : this(text, activity, set, dialog, ref, 1)

    override fun onClick(view: View) {
        // Only dialog is typed; the other fields are cast by classId on each click, so a wrong
        // pairing throws ClassCastException then. Any classId other than 0 to 2 reaches
        // SelectionMode.
        when (classId) {
            0 -> BackupFragment.onChoiceClick(first as BackupRestore.Choice, second as LayoutImportBinding, third as BackupFragment, dialog, fourth as BackupRestore.Loaded, view)
            1 -> IpListEditActivity.onSetClick(first as TextInputEditText, dialog, second as IpListEditActivity, third as HashSet<*>, fourth as Ref.ObjectRef<*>, view)
            2 -> IpListTexts.onTextClick(first as TextInputEditText, second as Function1<*, *>, third as TextInputLayout, dialog, fourth as Function1<*, *>, view)
            else -> SelectionMode.Companion.onToggle(first as TextInputEditText, second as TextInputLayout, third as Ref.BooleanRef, dialog, fourth as Function1<*, *>, view)
        }
    }
}

/*
 * Provides a text preference whose click opens a DnsServerListDialog instead of the plain edit
 * dialog. The dialog receives the current text, or an empty string if none is set, along with the
 * presets, the recent list and the primaryNote flag. A value picked in the dialog goes through
 * callChangeListener and is saved only if accepted. The constructor defaults use the same style
 * lookup as EditTextPreference.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.res.TypedArrayUtils
import androidx.preference.EditTextPreference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.DnsServerListDialog

/** A preference that opens a [DnsServerListDialog] instead of a plain text dialog. */
class DnsServerPreference
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int =
        TypedArrayUtils.getAttr(
            context,
            R.attr.editTextPreferenceStyle,
            android.R.attr.editTextPreferenceStyle,
        ),
    defStyleRes: Int = 0,
) : EditTextPreference(context, attrs, defStyleAttr, defStyleRes) {
    var presets: List<String> = emptyList()
    var primaryNote: Boolean = false
    // Stored as a function, so the recent list is read again on every click and not fixed when the
    // preference is set up.
    var recent: () -> List<String> = { emptyList() }

    override fun onClick() {
        DnsServerListDialog(
                context,
                title,
                text.orEmpty(),
                presets,
                recent(),
                primaryNote,
            ) { value ->
                if (callChangeListener(value)) setText(value)
            }
            .show()
    }
}

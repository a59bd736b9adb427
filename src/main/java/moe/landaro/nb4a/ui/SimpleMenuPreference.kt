/*
 * Picks a list value from a popup menu anchored on the preference's own row. The row view is
 * remembered at bind time, and the current value is shown checked. A pick is applied only if the
 * change listener accepts it. Before the row has been bound, a click falls back to
 * ListPreference's dialog.
 */
package moe.landaro.nb4a.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

/**
 * A list preference that picks its value from a popup menu anchored on its row
 * instead of a dialog.
 */
open class SimpleMenuPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.preference.R.attr.dialogPreferenceStyle,
    defStyleRes: Int = 0,
) : ListPreference(context, attrs, defStyleAttr, defStyleRes) {

    private var anchor: View? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Recycled rows rebind here, so the anchor always points at the latest view bound for this
        // preference.
        anchor = holder.itemView
    }

    override fun onClick() {
        val view = anchor ?: return super.onClick()
        // Without entries, the click does nothing.
        val entries = entries ?: return
        val popup = PopupMenu(context, view)
        // Each item's id and order equal its entry index, so a clicked id indexes entryValues
        // directly.
        entries.forEachIndexed { index, entry ->
            popup.menu.add(0, index, index, entry).isCheckable = true
        }
        // This makes the group exclusive, so only one item can show as checked.
        popup.menu.setGroupCheckable(0, true, true)
        // findIndexOfValue returns -1 when the current value is not among entryValues, and then
        // nothing is checked.
        findIndexOfValue(value).takeIf { it >= 0 }?.let { popup.menu.findItem(it).isChecked = true }
        popup.setOnMenuItemClickListener { item ->
            val newValue = entryValues[item.itemId].toString()
            // The listener can veto the change. Returning true marks the click as handled.
            if (callChangeListener(newValue)) value = newValue
            true
        }
        popup.show()
    }
}

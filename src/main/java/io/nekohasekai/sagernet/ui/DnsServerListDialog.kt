package io.nekohasekai.sagernet.ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R

/**
 * Edits a DNS server value: a text field holding [text], and below it the [presets] and the
 * [recent] entries; tapping an entry puts it into the field. OK hands the trimmed field text to
 * [onPicked]. With [primaryNote] a line explains that the first of several servers is the primary.
 */
class DnsServerListDialog(
    private val context: Context,
    private val title: CharSequence?,
    private val text: String,
    private val presets: List<String>,
    private val recent: List<String>,
    private val primaryNote: Boolean,
    private val onPicked: (String) -> Unit,
) {

    fun show(): AlertDialog {
        val pad = dp(20)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(8), pad, 0)
        }
        val field = EditText(context).apply {
            setSingleLine()
            setHorizontallyScrolling(true)
            setText(text)
            setSelection(text.length)
        }
        column.addView(field)
        if (primaryNote) {
            column.addView(label(context.getString(R.string.dns_server_primary_note), header = false))
        }
        section(column, R.string.dns_server_presets, presets, field)
        // Recent entries equal to a preset are already listed above.
        section(column, R.string.dns_server_recent, recent.filter { it !in presets }, field)

        return MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(ScrollView(context).apply { addView(column) })
            .setPositiveButton(android.R.string.ok) { _, _ -> onPicked(field.text.toString().trim()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun section(column: LinearLayout, titleRes: Int, entries: List<String>, field: EditText) {
        if (entries.isEmpty()) return
        column.addView(label(context.getString(titleRes), header = true))
        for (entry in entries) {
            column.addView(label(entry, header = false).apply {
                val ripple = TypedValue()
                context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                setBackgroundResource(ripple.resourceId)
                setPadding(0, dp(10), 0, dp(10))
                setOnClickListener {
                    field.setText(entry)
                    field.setSelection(entry.length)
                }
            })
        }
    }

    private fun label(value: String, header: Boolean) = TextView(context).apply {
        text = value
        if (header) {
            setPadding(0, dp(16), 0, dp(4))
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleSmall)
        } else {
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
        }
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}

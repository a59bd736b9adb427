/*
 * Checks package names against a pattern and collects new ones from the user. rejectInvalid checks
 * an existing list and shows at most three failures in a Snackbar. It returns true when any
 * failed, so the caller can stop there. show opens a dialog with a multi-line text field and
 * splits the entry on whitespace and commas. It shows the invalid names in a Toast and hands the
 * distinct valid ones to onAdded, but only when at least one is left.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.dp2px

/**
 * Package names typed by hand, and the check that they are well-formed.
 */
object PackageNameInput {

    /**
     * Dot-separated segments, each a letter followed by letters, digits or
     * underscores.
     */
    private val PACKAGE_NAME = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*$")

    /**
     * The whole string must match, so "com.example" passes while "com..example", "1app" and
     * "com.example." fail.
     */
    fun isPackageName(value: String) = PACKAGE_NAME.matches(value)

    /**
     * Shows up to three of the invalid names; true when there were any.
     */
    fun rejectInvalid(view: View, names: List<String>): Boolean {
        val invalid = names.filterNot(::isPackageName)
        if (invalid.isEmpty()) return false

        Snackbar.make(
            view,
            view.context.getString(R.string.picker_invalid_package, invalid.take(3).joinToString(", ")),
            Snackbar.LENGTH_LONG,
        ).show()

        return true
    }

    fun show(context: Context, onAdded: (List<String>) -> Unit) {
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            hint = "com.example.app"
        }
        val container = FrameLayout(context).apply {
            setPadding(dp2px(24), dp2px(8), dp2px(24), 0)
            addView(input)
        }

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.picker_add_package_title)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // Several names at a time, separated by whitespace or commas.
                val entered = input.text.toString().split(Regex("[\\s,]+"))
                // A leading or trailing separator makes empty pieces: ", com.a" splits into "" and
                // "com.a". Empty pieces are skipped here, not reported as invalid.
                val rejected = entered.filter { it.isNotEmpty() && !isPackageName(it) }
                if (rejected.isNotEmpty()) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.picker_invalid_package, rejected.joinToString(", ")),
                        Toast.LENGTH_LONG,
                    ).show()
                }

                // Empty pieces fail isPackageName, so they drop out here too. When nothing valid
                // is left, onAdded is not called at all.
                entered.filter(::isPackageName).distinct().takeIf { it.isNotEmpty() }?.let(onAdded)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

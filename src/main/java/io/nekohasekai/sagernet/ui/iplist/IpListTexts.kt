/*
 * Turns IP list data into display text and builds a single-line text prompt dialog. Timestamps are
 * in seconds: dateTime scales them to milliseconds, and updatedAgo compares them with the current
 * time divided by 1000. subtitle always starts with the entry count. A scan result then adds its
 * scan name. A remote list adds its source host, any auto-update interval and how long ago it was
 * updated. prompt runs the caller's validator when OK is pressed and keeps the dialog open until
 * the validator returns an empty string.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.content.Context
import android.net.Uri
import android.text.InputType
import android.text.format.DateUtils
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.scan.IpList
import java.text.NumberFormat

object IpListTexts {

    const val MAX_EDITABLE = 50_000
    /**
     * One year in minutes: 365 × 1,440 = 525,600.
     */
    const val MAX_INTERVAL = 365 * 24 * 60
    /**
     * One day in minutes: 1,440.
     */
    const val DEFAULT_INTERVAL = 24 * 60

    fun dateTime(context: Context, timestamp: Long): String {
        return DateUtils.formatDateTime(
            context, timestamp * 1000,
            DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME,
        )
    }

    /**
     * Picks the unit from the elapsed seconds and truncates. For example, 7,300 s is under 86,400,
     * so it shows 7,300 / 3,600 = 2 hours. A timestamp in the future gives a negative value and
     * reads as just now.
     */
    private fun updatedAgo(context: Context, timestamp: Long): String {
        val ago = System.currentTimeMillis() / 1000 - timestamp
        return when {
            ago < 60L -> context.getString(R.string.iplist_updated_just_now)
            ago < 3_600L -> context.getString(R.string.iplist_updated_minutes_ago, (ago / 60).toInt())
            ago < 86_400L -> context.getString(R.string.iplist_updated_hours_ago, (ago / 3_600).toInt())
            else -> context.getString(R.string.iplist_updated_days_ago, (ago / 86_400).toInt())
        }
    }

    fun entries(context: Context, count: Int): String {
        return context.resources.getQuantityString(
            R.plurals.iplist_entries, count, number(count),
        )
    }

    /**
     * Returns an empty string when no error is recorded.
     */
    fun error(context: Context, list: IpList): String {
        return if (list.lastError.isEmpty()) "" else context.getString(
            R.string.iplist_last_update_failed, list.lastError,
        )
    }

    /**
     * Uses the largest unit that divides the value exactly. For example, 2,880 gives 2 days, 120
     * gives 2 hours and 90 gives 90 minutes. A value of 0 matches the day case and shows 0 days.
     */
    fun interval(context: Context, minutes: Int): String {
        return when {
            minutes % (24 * 60) == 0 -> context.getString(
                R.string.iplist_interval_days, minutes / (24 * 60),
            )
            minutes % 60 == 0 -> context.getString(
                R.string.iplist_interval_hours, minutes / 60,
            )
            else -> context.getString(
                R.string.iplist_interval_minutes, minutes,
            )
        }
    }

    fun isHttpUrl(url: String): Boolean {
        // Checks only the scheme prefix, ignoring case; the rest of the URL is not inspected.
        return url.startsWith("http://", true) || url.startsWith("https://", true)
    }

    /**
     * Uses the default locale's digit grouping.
     */
    fun number(count: Int): String = NumberFormat.getIntegerInstance().format(count)

    /**
     * validate returns an error message, where empty means valid. onText fires on every edit, and
     * onConfirm receives the trimmed text.
     */
    fun prompt(
        context: Context,
        title: CharSequence?,
        hint: CharSequence?,
        initial: String,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        placeholder: CharSequence? = null,
        suffix: CharSequence? = null,
        validate: (String) -> String = { "" },
        onText: (String) -> Unit = {},
        onConfirm: (String) -> Unit,
    ): AlertDialog {
        val layout = TextInputLayout(context).apply {
            this.hint = hint
            placeholderText = placeholder
            suffixText = suffix
        }
        val text = TextInputEditText(layout.context).apply {
            this.inputType = inputType
            isSingleLine = true
            setText(initial)
            setSelection(initial.length)
            doAfterTextChanged { onText(it?.toString().orEmpty()) }
        }
        layout.addView(text)
        val container = FrameLayout(context).apply {
            // Padding is in dp, converted to pixels.
            setPadding(dp2px(20), dp2px(12), dp2px(20), 0)
            addView(layout)
        }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(container)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Asks for the keyboard to open together with the dialog.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE,
        )
        // The dialog must be shown before getButton, which returns null until the buttons exist.
        dialog.show()
        // Replace the default listener so the dialog stays open while the input is invalid
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The trimmed text is validated. A shown error stays on the field until the next OK
            // press, because nothing here clears it while typing.
            val value = text.text?.toString()?.trim().orEmpty()
            val error = validate(value)
            if (error.isNotEmpty()) {
                layout.error = error
                return@setOnClickListener
            }
            dialog.dismiss()
            onConfirm(value)
        }
        text.requestFocus()
        return dialog
    }

    fun subtitle(context: Context, list: IpList, scan: String?): String {
        val parts = arrayListOf(entries(context, list.entryCount))
        if (list.role == IpList.Role.ScanResult) {
            // A null or empty scan name is shown as a result of a deleted scan.
            parts += if (scan.isNullOrEmpty()) {
                context.getString(R.string.iplist_result_of_deleted_scan)
            } else {
                context.getString(R.string.iplist_result_of_scan, scan)
            }
        } else if (list.isRemote()) {
            val host = urlHost(list.source)
            parts += context.getString(
                R.string.iplist_source_url_host, host.ifEmpty { list.source },
            )
            if (list.autoUpdate) {
                parts += context.getString(
                    R.string.iplist_auto_update_every,
                    interval(context, list.updateInterval.coerceAtLeast(30)),
                )
            }
            // A lastUpdate of 0 or less counts as never updated.
            parts += if (list.lastUpdate > 0) updatedAgo(context, list.lastUpdate)
            else context.getString(R.string.iplist_never_updated)
        }
        return parts.joinToString(" · ")
    }

    fun unreadable(context: Context, count: Int, samples: List<String>): String {
        val text = context.resources.getQuantityString(
            R.plurals.iplist_unreadable, count, number(count),
        )
        // Sample entries, if any, are appended in parentheses after the count text.
        return if (samples.isEmpty()) text else "$text (${samples.joinToString(", ")})"
    }

    /**
     * A malformed or host-less URL yields an empty string, which subtitle replaces with the full
     * source.
     */
    fun urlHost(url: String): String = try {
        Uri.parse(url).host.orEmpty()
    } catch (_: Exception) {
        ""
    }

}

/*
 * Copies edits of the interval field into the editor model, marks it dirty and clears a shown
 * interval error.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.text.Editable
import android.text.TextWatcher

internal class IntervalTextWatcher(
            private val holder: IpListEditActivity.HeaderHolder,
            private val activity: IpListEditActivity
        ) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Text changes made while holder.updating is set never reach the model.
                if (holder.updating) return
                activity.model.intervalText = s?.toString().orEmpty()
                activity.model.dirty = true
                // The error views are rebound only when an error was actually showing, so typing
                // does not redraw them on every keystroke.
                if (activity.model.intervalError.isNotEmpty()) {
                    activity.model.intervalError = ""
                    holder.bindErrors()
                }
            }
        }

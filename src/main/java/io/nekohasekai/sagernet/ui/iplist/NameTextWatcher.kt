/*
 * Copies edits of the name field into the editor model and marks the model dirty.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.text.Editable
import android.text.TextWatcher

internal class NameTextWatcher(
            private val holder: IpListEditActivity.HeaderHolder,
            private val activity: IpListEditActivity
        ) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Text set while holder.updating is true is ignored, so binding values into the
                // view does not count as a user edit or set dirty.
                if (holder.updating) return
                activity.model.name = s?.toString().orEmpty()
                activity.model.dirty = true
            }
        }

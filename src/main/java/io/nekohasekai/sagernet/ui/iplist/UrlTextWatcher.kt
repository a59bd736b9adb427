/*
 * Copies edits of the URL field into the editor model.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.text.Editable
import android.text.TextWatcher

internal class UrlTextWatcher(
            private val holder: IpListEditActivity.HeaderHolder,
            private val activity: IpListEditActivity
        ) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Text set while holder.updating is true is skipped. Unlike the name and interval
                // watchers, this one never sets the model's dirty flag.
                if (holder.updating) return
                activity.model.url = s?.toString().orEmpty()
            }
        }

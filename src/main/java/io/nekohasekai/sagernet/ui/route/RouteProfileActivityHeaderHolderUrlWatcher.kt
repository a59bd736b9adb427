/*
 * Handles the remote URL field the same way the name watcher handles the name: each edit goes to
 * the profile's remote_url, the activity is marked dirty, and the URL error is cleared and
 * rebound.
 */
package io.nekohasekai.sagernet.ui.route

import android.text.Editable
import android.text.TextWatcher

internal class RouteProfileActivityHeaderHolderUrlWatcher(
    private val holder: RouteProfileActivity.HeaderHolder,
    private val activity: RouteProfileActivity,
) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        if (holder.updating) return
        val profile = activity.model.profile
        // A null editable is stored as an empty string.
        if (profile != null) profile.remote_url = editable?.toString().orEmpty()
        activity.markDirty()
        activity.model.urlError = ""
        holder.bindErrors()
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }
}

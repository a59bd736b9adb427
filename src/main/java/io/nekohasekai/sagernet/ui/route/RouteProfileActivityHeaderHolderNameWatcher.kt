/*
 * Writes each edit of the name field into the model's profile, marks the activity dirty, clears
 * the stored name error and rebinds the holder's error display.
 */
package io.nekohasekai.sagernet.ui.route

import android.text.Editable
import android.text.TextWatcher

internal class RouteProfileActivityHeaderHolderNameWatcher(
    private val holder: RouteProfileActivity.HeaderHolder,
    private val activity: RouteProfileActivity,
) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        // Edits made while holder.updating is set are ignored, so filling the field from code does
        // not mark the profile dirty or clear errors.
        if (holder.updating) return
        val profile = activity.model.profile
        if (profile != null) profile.name = editable?.toString().orEmpty()
        activity.markDirty()
        activity.model.nameError = ""
        holder.bindErrors()
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }
}

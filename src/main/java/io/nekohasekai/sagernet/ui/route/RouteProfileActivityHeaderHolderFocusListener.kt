/*
 * Forwards focus changes of a header view to a static handler, choosing between the name and link
 * handlers by classId and passing the activity and header holder through unchanged.
 */
package io.nekohasekai.sagernet.ui.route

import android.view.View

internal class RouteProfileActivityHeaderHolderFocusListener(
    private val activity: RouteProfileActivity,
    private val holder: RouteProfileActivity.HeaderHolder,
    private val classId: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Only classId 0 uses onNameFocusChanged; every other value, not just 1, goes to
        // onLinkFocusChanged.
        when (classId) {
            0 -> RouteProfileActivity.HeaderHolder.onNameFocusChanged(activity, holder, view, hasFocus)
            else -> RouteProfileActivity.HeaderHolder.onLinkFocusChanged(activity, holder, view, hasFocus)
        }
    }
}

package io.nekohasekai.sagernet.ui.route

import android.view.View

internal class RouteProfileActivityHeaderHolderFocusListener(
    private val activity: RouteProfileActivity,
    private val holder: RouteProfileActivity.HeaderHolder,
    private val classId: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Only classId 0 uses onFocusChanged0; every other value, not just 1, goes to
        // onFocusChanged1.
        when (classId) {
            0 -> RouteProfileActivity.HeaderHolder.onFocusChanged0(activity, holder, view, hasFocus)
            else -> RouteProfileActivity.HeaderHolder.onFocusChanged1(activity, holder, view, hasFocus)
        }
    }
}

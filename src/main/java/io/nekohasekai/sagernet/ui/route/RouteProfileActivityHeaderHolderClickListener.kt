/*
 * Dispatches a click to one of two static handlers by classId: 0 goes to the header holder's click
 * handler, any other value to the footer adapter's.
 */
package io.nekohasekai.sagernet.ui.route

import android.view.View

internal class RouteProfileActivityHeaderHolderClickListener(
    private val activity: RouteProfileActivity,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> RouteProfileActivity.HeaderHolder.onHeaderClick(activity, view)
            else -> RouteProfileActivity.FooterAdapter.onFooterClick(activity, view)
        }
    }
}

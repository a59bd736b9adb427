/*
 * A single click listener class that sends header clicks to one of two handlers.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.view.View

internal class HeaderHolderLambda4(
    private val activity: IpListEditActivity,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A classId of 0 picks handleClickFirst, and any other value picks handleClickSecond.
        when (classId) {
            0 -> IpListEditActivity.HeaderHolder.handleClickFirst(activity, view)
            else -> IpListEditActivity.HeaderHolder.handleClickSecond(activity, view)
        }
    }
}

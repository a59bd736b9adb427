/*
 * A single focus listener class that sends focus changes to one of two header handlers.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.view.View

internal class HeaderHolderLambda0(
    private val activity: IpListEditActivity,
    private val holder: IpListEditActivity.HeaderHolder,
    private val classId: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, z: Boolean) {
        // A classId of 0 picks handleFocusChange, and any other value picks handleFocusChangeAlt.
        // The activity, holder, view and focus flag are passed on unchanged.
        when (classId) {
            0 -> IpListEditActivity.HeaderHolder.handleFocusChange(activity, holder, view, z)
            else -> IpListEditActivity.HeaderHolder.handleFocusChangeAlt(activity, holder, view, z)
        }
    }
}

/*
 * Routes each click to one of three fragment handlers, chosen by the classId fixed at
 * construction.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class ConfigurationFragmentClickListener(
    private val fragment: ConfigurationFragment,
    private val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Any classId other than 0 or 1 falls through to onToolbarClick.
        when (classId) {
            0 -> fragment.onRuntimeStatusClick(view)
            1 -> fragment.onImportFromClipboardClick(view)
            else -> fragment.onToolbarClick(view)
        }
    }
}

/*
 * Runs one of three deferred actions, chosen by classId and all given the same integer value:
 * selecting a group on the fragment, passing value to onFontRetrievalFailed, or settling a side
 * sheet to value.
 */
package io.nekohasekai.sagernet.ui

import androidx.core.content.res.CamUtils
import com.google.android.material.sidesheet.SideSheetBehavior

// classId picks which of the merged callbacks runs
class ConfigurationFragmentExternalSyntheticLambda18(val value: Int, val classId: Int, val target: Any) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                ConfigurationFragment.`selectGroup$lambda$18`(target as ConfigurationFragment, value)
            }

            1 -> {
                (target as CamUtils).onFontRetrievalFailed(value)
            }

            else -> {
                val behavior = target as SideSheetBehavior<*>
                // viewRef can yield null, and in that case the run does nothing and the sheet is
                // not moved.
                val view = behavior.viewRef.get()
                if (view != null) {
                    behavior.startSettling(view, value, false)
                }
            }
        }
    }
}

package io.nekohasekai.sagernet.ui

import androidx.core.content.res.ResourcesCompat
import com.google.android.material.sidesheet.SideSheetBehavior

class ConfigurationFragmentRunnable(
    private val value: Int,
    private val classId: Int,
    private val target: Any,
) : Runnable {

    override fun run() {
        // classId decides how target is cast; a mismatched target throws ClassCastException.
        when (classId) {
            0 -> (target as ConfigurationFragment).handleDelayed(value)
            1 -> (target as ResourcesCompat.FontCallback).onFontRetrievalFailed(value)
            // Settles the sheet to the state; without a laid-out sheet view nothing moves.
            else -> (target as SideSheetBehavior<*>).state = value
        }
    }
}

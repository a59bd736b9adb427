package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.core.content.res.CamUtils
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
            1 -> (target as CamUtils).onFontRetrievalFailed(value)
            else -> {
                val behavior = target as SideSheetBehavior<*>
                // If viewRef holds no view, no settling is started.
                val sheet = behavior.viewRef.get() as View?
                if (sheet != null) {
                    behavior.startSettling(sheet, value, false)
                }
            }
        }
    }
}

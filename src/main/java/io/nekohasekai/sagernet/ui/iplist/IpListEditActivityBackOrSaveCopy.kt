/*
 * A single callback class that handles either back presses or save-as-copy, chosen by classId.
 */
package io.nekohasekai.sagernet.ui.iplist

import androidx.activity.OnBackPressedCallback

internal class IpListEditActivityBackOrSaveCopy(
    private val activity: IpListEditActivity,
    private val classId: Int
) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        return when (classId) {
            // The argument is cast to match the branch: an OnBackPressedCallback for 0, and a
            // String name otherwise.
            0 -> activity.handleBackPressed(p1 as OnBackPressedCallback)
            else -> activity.saveAsCopyNamed(p1 as String)
        }
    }
}

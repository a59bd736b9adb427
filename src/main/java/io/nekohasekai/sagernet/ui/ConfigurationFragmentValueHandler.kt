/*
 * Dispatches one untyped value to a fragment method chosen by classId, casting it to the type that
 * method expects.
 */
package io.nekohasekai.sagernet.ui

class ConfigurationFragmentValueHandler(
    private val fragment: ConfigurationFragment,
    private val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        // Each branch returns the fragment call's result, and a value of the wrong type throws
        // ClassCastException.
        return when (classId) {
            0 -> {
                val groupId = value as Long
                fragment.showGroup(groupId)
            }
            1 -> {
                val addedCount = value as Int
                fragment.showAddedCount(addedCount)
            }
            else -> {
                val changed = value as Boolean
                fragment.onGroupsSubmitted(changed)
            }
        }
    }
}

/*
 * Wraps one ConfigurationFragment action as a plain () -> Any? function, so it can be passed where
 * a callback is expected. The id fixes which action runs.
 */
package io.nekohasekai.sagernet.ui

class ConfigurationFragmentAction(
    private val fragment: ConfigurationFragment,
    private val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        // classId 0 calls clearSearch; any other id runs loadGroupsAndWatch.
        return when (classId) {
            0 -> fragment.clearSearch()
            else -> ConfigurationFragmentWatchers.loadGroupsAndWatch(fragment)
        }
    }
}

package io.nekohasekai.sagernet.ui

class ConfigurationFragmentFunction0(
    private val fragment: ConfigurationFragment,
    private val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        // classId 0 calls handleInvoke; any other id runs loadGroupsAndWatch.
        return when (classId) {
            0 -> fragment.handleInvoke()
            else -> ConfigurationFragmentWatchers.loadGroupsAndWatch(fragment)
        }
    }
}

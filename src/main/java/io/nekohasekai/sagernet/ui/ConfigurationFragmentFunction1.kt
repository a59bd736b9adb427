package io.nekohasekai.sagernet.ui

class ConfigurationFragmentFunction1(
    private val fragment: ConfigurationFragment,
    private val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        // Each classId expects its own boxed type: 0 a Long, 1 an Int, else a Boolean; a mismatch
        // throws.
        return when (classId) {
            0 -> {
                val groupId = value as Long
                fragment.handleLong(groupId)
            }
            1 -> {
                val groupCount = value as Int
                fragment.handleInt(groupCount)
            }
            else -> {
                val duplicated = value as Boolean
                fragment.handleBoolean(duplicated)
            }
        }
    }
}

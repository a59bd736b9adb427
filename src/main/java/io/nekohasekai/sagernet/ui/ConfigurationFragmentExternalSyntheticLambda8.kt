/*
 * Wraps two no-argument fragment actions as one Function0: classId 0 returns whatever the
 * groupsTab handler yields, and any other value reloads the groups and returns Unit.
 */
package io.nekohasekai.sagernet.ui

// classId picks which of the merged callbacks runs
class ConfigurationFragmentExternalSyntheticLambda8(val fragment: ConfigurationFragment, val classId: Int) :
    Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                ConfigurationFragment.`groupsTab$lambda$16`(fragment)
            }

            else -> {
                fragment.reloadGroups()
                Unit
            }
        }
    }
}

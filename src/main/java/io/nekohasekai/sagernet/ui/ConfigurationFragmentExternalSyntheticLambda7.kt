/*
 * Adapts four single-argument fragment handlers to one Function1 that dispatches on classId: 0
 * takes a ProxyGroup, 1 a Long, 2 an Int and any other value a Boolean.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyGroup

// classId picks which of the merged callbacks runs
class ConfigurationFragmentExternalSyntheticLambda7(val fragment: ConfigurationFragment, val classId: Int) :
    Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        // The argument is cast to the type its branch expects, so a classId paired with the wrong
        // argument type throws ClassCastException, and the handler's result is returned as Any?.
        return when (classId) {
            0 -> {
                ConfigurationFragment.`groupsTab$lambda$14`(fragment, arg as ProxyGroup)
            }

            1 -> {
                ConfigurationFragment.`onCreate$lambda$5`(fragment, arg as Long)
            }

            2 -> {
                ConfigurationFragment.`groupsTab$lambda$21`(fragment, arg as Int)
            }

            else -> {
                ConfigurationFragment.`groupsTab$lambda$20`(fragment, arg as Boolean)
            }
        }
    }
}

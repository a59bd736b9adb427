/*
 * Like the parameterless variant, but each instance also holds one argument, which invoke casts to
 * the type the chosen function expects before passing it on and returning the result.
 */
package io.nekohasekai.sagernet.ui

import android.widget.EditText
import io.nekohasekai.sagernet.bg.VpnAuthState
import io.nekohasekai.sagernet.database.ProxyGroup

class GroupFragmentExternalSyntheticLambda1(
    private val classId: Int,
    private val arg: Any?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The cast is checked only when invoke runs, not at construction. An arg of the wrong type
        // throws ClassCastException, and a null arg throws as well because every target type is
        // non-null. Values above 8 or below 0 take the hidden-field branch.
        when (classId) {
            0 -> return GroupFragment.lambda10(arg as ProxyGroup)
            // Here arg is itself a function. It is passed on with a star-projected result type and
            // is not called in this class.
            1 -> return GroupFragmentConfirmRemove1.lambda11(arg as Function0<*>)
            2 -> return GroupSettingsActivityConfirmRemove1.lambda12(arg as io.nekohasekai.sagernet.ui.GroupSettingsActivity)
            3 -> return BackupFragment.recreateAfterRestore(arg as BackupFragment)
            4 -> return io.nekohasekai.sagernet.ui.FirstStartPrompts.lambda14(arg as FirstStartPrompts)
            5 -> return GroupSettingsActivity.GroupPreferenceFragment.lambda15(arg as GroupSettingsActivity.GroupPreferenceFragment)
            6 -> return RouteFragment.lambda16(arg as RouteFragment)
            7 -> return SettingsPreferenceFragment.askReload(arg as SettingsPreferenceFragment)
            8 -> return VpnAuthActivity.textAnswer(arg as EditText)
            else -> return VpnAuthActivity.hiddenFieldAnswer(arg as VpnAuthState.Field)
        }
    }
}

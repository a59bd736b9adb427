/*
 * Puts nine parameterless static calls behind one Function0 type: the integer fixed at
 * construction chooses which function invoke runs, and that function's result is returned as Any?.
 */
package io.nekohasekai.sagernet.ui

class GroupFragmentExternalSyntheticLambda0(
    private val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Values 0 to 7 each select one call; any other value, including negatives, falls through
        // to the VpnRequestActivity companion call.
        when (classId) {
            0 -> return GroupFragment.lambda0()
            1 -> return AutoSelectorStatusActivityOnCreate51.lambda1()
            2 -> return ConfigurationFragment.lambda2()
            3 -> return ConfigurationFragment.lambda3()
            4 -> return GroupFragment.lambda4()
            5 -> return GroupSettingsActivity.GroupPreferenceFragment.lambda5()
            6 -> return GroupSettingsActivity.GroupPreferenceFragment.lambda6()
            7 -> return SubscribeFlows.lambda7()
            else -> return VpnRequestActivity.Companion.lambda8()
        }
    }
}

/*
 * Wraps one of five adapter callbacks as a no-argument function, chosen by classId: 0 to 3 call
 * ProfileListAdapter, any other value the service setting listener.
 */
package io.nekohasekai.sagernet.ui.profiles

class ProfileListAdapterLambda1(private val adapter: ProfileListAdapter, private val classId: Int) : () -> Unit {

    override fun invoke(): Unit {
        return when (classId) {
            0 -> ProfileListAdapter.lambda0(adapter)
            1 -> ProfileListAdapter.lambda1(adapter)
            2 -> ProfileListAdapter.lambda2(adapter)
            3 -> ProfileListAdapter.lambda3(adapter)
            else -> ProfileListAdapterServiceSettingListener.lambda4(adapter)
        }
    }
}

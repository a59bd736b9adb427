package io.nekohasekai.sagernet.ui

import android.view.View
import io.nekohasekai.sagernet.database.ProxyGroup

class GroupFragmentGroupHolderExternalSyntheticLambda0(
    private val fragment: GroupFragment,
    private val group: ProxyGroup,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // classId 0 calls lambda22; every other value calls lambda23 with the same arguments.
        when (classId) {
            0 -> GroupFragment.GroupHolder.lambda22(fragment, group, view)
            else -> GroupFragment.GroupHolder.lambda23(fragment, group, view)
        }
    }
}

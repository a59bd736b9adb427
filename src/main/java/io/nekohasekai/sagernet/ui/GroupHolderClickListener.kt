package io.nekohasekai.sagernet.ui

import android.view.View
import io.nekohasekai.sagernet.database.ProxyGroup

class GroupHolderClickListener(
    private val fragment: GroupFragment,
    private val group: ProxyGroup,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // classId 0 calls onUpdateClick; every other value calls onOptionsClick with the same arguments.
        when (classId) {
            0 -> GroupFragment.GroupHolder.onUpdateClick(fragment, group, view)
            else -> GroupFragment.GroupHolder.onOptionsClick(fragment, group, view)
        }
    }
}

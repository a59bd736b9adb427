/*
 * Moves the pager to the group stored in DataStore.editingGroup, and reloads the groups when no
 * page holds it.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore

internal fun ConfigurationFragment.applyEditingGroup() {
    val target = DataStore.editingGroup
    // Skips when there is no view, in select mode, for ids of zero or below, or when that group is
    // already shown.
    if (view == null || select || target <= 0L || target == currentGroupId) {
        return
    }
    val index = pagerAdapter!!.indexOf(target)
    if (index >= 0) {
        pager!!.setCurrentItem(index, false)
        return
    }
    reloadGroups(target)
}

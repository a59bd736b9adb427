/*
 * Sends popup menu clicks and chip group changes through one listener; for menu clicks, classId 0
 * passes a list to IpListsActivity, and any other id passes an entry to IpListEditActivity, with
 * target and arg swapping roles.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.chip.ChipGroup
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListEntry

// Forwards popup menu clicks and chip selection changes to the handler selected by classId.
class IpListsActivityLambda4(val classId: Int, val target: Any, val arg: Any) : PopupMenu.OnMenuItemClickListener, ChipGroup.OnCheckedStateChangeListener {
  override fun onMenuItemClick(item: MenuItem): Boolean = when(classId) {
    0 -> IpListsActivity.onListMenuItemClick(target as IpListsActivity, arg as IpList, item)
    else -> IpListEditActivity.onEntryMenuItemClick(target as IpListEntry, arg as IpListEditActivity, item)
  }

  override fun onCheckedChanged(group: ChipGroup, checkedIds: List<Int>) {
    // Ignores classId: chip changes always expect a HeaderHolder target and an IpListEditActivity
    // arg.
    IpListEditActivity.HeaderHolder.onChipsCheckedChanged(target as IpListEditActivity.HeaderHolder, arg as IpListEditActivity, group, checkedIds)
  }
}

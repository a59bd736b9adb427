/*
 * Acts as the click listener for two kinds of rows: classId 0 to 3 picks one of four ListHolder
 * handlers with an IpListsActivity, and any other id treats the pair as an IpListEditActivity
 * entry holder.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.ui.ThemedActivity

// Forwards a view click to the holder's handler selected by classId.
class IpListsListHolderLambda0(val holder: RecyclerView.ViewHolder, val activity: ThemedActivity, val classId: Int) : View.OnClickListener {
  /**
   * The holder and activity must match the types the chosen branch casts to, or the cast fails on
   * click.
   */
  override fun onClick(view: View) = when(classId) {
    0 -> IpListsActivity.ListHolder.onViewClick0(holder as IpListsActivity.ListHolder, activity as IpListsActivity, view)
    1 -> IpListsActivity.ListHolder.onViewClick1(holder as IpListsActivity.ListHolder, activity as IpListsActivity, view)
    2 -> IpListsActivity.ListHolder.onViewClick2(holder as IpListsActivity.ListHolder, activity as IpListsActivity, view)
    3 -> IpListsActivity.ListHolder.onViewClick3(holder as IpListsActivity.ListHolder, activity as IpListsActivity, view)
    else -> IpListEditActivity.EntryHolder.onEntryClick(holder as IpListEditActivity.EntryHolder, activity as IpListEditActivity, view)
  }
}

package io.nekohasekai.sagernet.ui.iplist

import android.view.View

// Forwards a long click on a list row to its holder.
class IpListsListHolderLambda4(val activity: IpListsActivity, val holder: IpListsActivity.ListHolder) : View.OnLongClickListener {
  /**
   * The handler's result tells the view whether the long click was consumed.
   */
  override fun onLongClick(view: View): Boolean = IpListsActivity.ListHolder.onItemLongClick(holder, activity, view)
}

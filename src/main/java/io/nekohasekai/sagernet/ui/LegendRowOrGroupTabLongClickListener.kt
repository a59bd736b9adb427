/*
 * Dispatches a long click to one of two handlers by classId: 0 treats fragment as a
 * LiveGraphsFragment and item as a chart row, and any other value treats them as a
 * ConfigurationFragment and a tab.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import com.google.android.material.tabs.TabLayout
import io.nekohasekai.sagernet.widget.LiveChartView
import android.view.View.OnLongClickListener

// classId picks which of the merged callbacks runs
class LegendRowOrGroupTabLongClickListener(
    val fragment: ToolbarFragment,
    val item: Any,
    val classId: Int,
) : OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        // The handler's Boolean is returned as is, and true tells the view that the long click was
        // consumed.
        return when (classId) {
            0 -> {
                LiveGraphsFragment.onLegendRowLongClick(
                    fragment as LiveGraphsFragment,
                    item as LiveChartView.Row,
                    view,
                )
            }

            else -> {
                // A wrong pairing of fragment or item type for this classId fails with
                // ClassCastException.
                ConfigurationFragment.openGroupSettings(
                    fragment as ConfigurationFragment,
                    item as TabLayout.Tab,
                    view,
                )
            }
        }
    }
}

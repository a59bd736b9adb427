/*
 * Forwards a chip group's checked-state change, with the holder and activity it was built with, to
 * a static handler chosen by classId.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.ChipGroup

internal class RouteProfileActivityCheckedStateListener(
    private val holder: RecyclerView.ViewHolder,
    private val activity: RouteProfileActivity,
    private val classId: Int,
) : ChipGroup.OnCheckedStateChangeListener {
    override fun onCheckedChanged(group: ChipGroup, list: MutableList<Int>) {
        when (classId) {
            // The cast needs classId 0 to be paired with a DnsHolder and any other value with a
            // HeaderHolder, or it throws ClassCastException.
            0 -> RouteProfileActivity.DnsHolder.dnsChipChecked(holder as RouteProfileActivity.DnsHolder, activity, group, list)
            else -> RouteProfileActivity.HeaderHolder.headerChipChecked(holder as RouteProfileActivity.HeaderHolder, activity, group, list)
        }
    }
}

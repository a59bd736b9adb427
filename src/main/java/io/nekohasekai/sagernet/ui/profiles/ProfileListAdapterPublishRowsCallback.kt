/*
 * Compares old and next row id lists for DiffUtil, pairing rows whose ids are equal.
 */
package io.nekohasekai.sagernet.ui.profiles

import androidx.recyclerview.widget.DiffUtil

/** Row diff for [ProfileListAdapter.publishRows]. */
internal class ProfileListAdapterPublishRowsCallback(private val old: ArrayList<Long>, private val next: List<Long>, private val all: Boolean, private val changed: MutableSet<Long>) : DiffUtil.Callback() {

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int) = 1

    override fun getNewListSize() = next.size

    override fun getOldListSize() = old.size

    /**
     * With all true every kept row counts as changed; otherwise only ids in changed do, and those
     * get payload 1.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = !all && old[oldItemPosition] !in changed

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = old[oldItemPosition] == next[newItemPosition]
}

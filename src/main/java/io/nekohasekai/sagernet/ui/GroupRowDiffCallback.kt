/*
 * Tells DiffUtil how two row lists differ: rows match as the same item when their groups share an
 * id, and they count as unchanged only when Row equality holds.
 */
package io.nekohasekai.sagernet.ui

import androidx.recyclerview.widget.DiffUtil

class GroupRowDiffCallback(
    private val old: ArrayList<GroupFragment.Row>,
    private val fresh: List<GroupFragment.Row>,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = old.size

    override fun getNewListSize(): Int = fresh.size

    /**
     * A row whose group keeps its id but has other changes is reported as changed rather than as a
     * removal plus an insertion.
     */
    override fun areItemsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean = old[oldItemPosition].group.id == fresh[newItemPosition].group.id

    override fun areContentsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean = old[oldItemPosition] == fresh[newItemPosition]
}

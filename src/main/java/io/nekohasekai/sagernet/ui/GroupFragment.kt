/*
 * Shows every proxy group with its profile count, type, subscription URL and last update failure.
 * Row data always comes through GroupAdapter.reload, which loads on IO and diffs the result into
 * the list. Reload runs on resume, after a saved edit, after clearing a group and after a
 * subscription update ends. Drag reordering changes only the in-memory rows until the drag ends,
 * and then commitMove saves the order once. Two subscription flows drive the progress and failure
 * display: states gives the running set, and failures is read while binding.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.databinding.LayoutGroupBinding
import io.nekohasekai.sagernet.databinding.LayoutGroupItemBinding
import io.nekohasekai.sagernet.group.SubscriptionClient
import io.nekohasekai.sagernet.ktx.confirmAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The drawer's group list: counts, reorder, clear, subscription update and the editor. */
class GroupFragment : ToolbarFragment(R.layout.layout_group) {

    /**
     * A group together with its profile count as loaded.
     */
    data class Row(val group: ProxyGroup, val count: Long)

    /**
     * Set in onViewCreated, so it is only valid while the view exists.
     */
    lateinit var binding: LayoutGroupBinding
    /**
     * Belongs to the fragment rather than its view, so its rows survive the view being recreated.
     */
    val adapter = GroupAdapter()

    /** The group editor; a saved group shows in the list at once. */
    val editor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result?.resultCode == Activity.RESULT_OK) adapter.reload()
    }

    /** Opens the editor on group [id]; 0 makes a new group. */
    fun edit(id: Long) {
        // The id goes in EXTRA_ID, and the result comes back to the editor callback above.
        editor.launch(Intent(requireContext(), GroupSettingsActivity::class.java).putExtra(GroupSettingsActivity.EXTRA_ID, id))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutGroupBinding.bind(view)
        toolbar?.let { toolbar ->
            toolbar.setTitle(R.string.drawer_group)
            toolbar.inflateMenu(R.menu.group_menu)
            // Reports every item as handled, but only the new-group item does anything.
            toolbar.setOnMenuItemClickListener {
                if (it.itemId == R.id.action_new_group) edit(0L)
                true
            }
        }
        binding.groupList.layoutManager = LinearLayoutManager(requireContext())
        binding.groupList.adapter = adapter
        // Vertical drag with the default long-press start. There are no swipe directions.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                // Either position can be -1 while a row is being laid out, and move ignores that
                // case.
                adapter.move(from.bindingAdapterPosition, to.bindingAdapterPosition)
                return true
            }

            // Never called, since no swipe direction is enabled.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun clearView(rv: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(rv, viewHolder)
                // Saves once per drag rather than on every step of it.
                adapter.commitMove()
            }
        }).attachToRecyclerView(binding.groupList)
        // The collectors are tied to the view's lifecycle, so they stop when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            SubscriptionClient.states.collect { states ->
                val wasRunning = adapter.updating
                adapter.updating = states.keys
                // Every row is redrawn because any row's progress bar or update button may have
                // changed.
                adapter.notifyDataSetChanged()
                // A finished update changes the counts.
                if (wasRunning.any { it !in states.keys }) adapter.reload()
            }
        }
        // A failure can come and go between two progress states that the flow merges.
        viewLifecycleOwner.lifecycleScope.launch {
            // Rows read failures only while binding, so any change needs a full rebind.
            SubscriptionClient.failures.collect { adapter.notifyDataSetChanged() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made on other screens show up here.
        adapter.reload()
    }

    /** Asks before deleting the group's profiles, with the hop warning for them. */
    fun confirmClear(group: ProxyGroup) {
        lifecycleScope.launch {
            // The hop warning is built on IO and added straight after the group name in the
            // message.
            val warning = withContext(Dispatchers.IO) { groupMembersHopWarning(group) }
            confirmAction(
                context = requireContext(),
                title = getString(R.string.grp_clear_title),
                message = "${group.displayName()}$warning",
                positiveRes = R.string.grp_clear,
                onConfirm = {
                    withContext(Dispatchers.IO) { deleteGroupMembers(group, this@GroupFragment) }
                    adapter.reload()
                },
            )
        }
    }

    inner class GroupAdapter : RecyclerView.Adapter<GroupHolder>() {
        /**
         * Displayed order. It is changed on the main thread by reload, move and the holder binds.
         */
        val rows = ArrayList<Row>()
        /**
         * Ids of groups whose subscription update is running, taken from the keys of the states
         * flow.
         */
        var updating: Set<Long> = emptySet()
        /**
         * Set by move and cleared by commitMove, so a drag that moved nothing saves nothing.
         */
        private var moved = false

        fun reload() {
            lifecycleScope.launch {
                val fresh = withContext(Dispatchers.IO) { loadGroupRows() }
                // The diff must finish before rows is cleared, because the callback is given this
                // same list as the old data.
                val diff = DiffUtil.calculateDiff(GroupRowDiffCallback(rows, fresh))
                rows.clear()
                rows.addAll(fresh)
                // Dispatched only after rows holds the new data, so the adapter callbacks it
                // triggers read fresh rows.
                diff.dispatchUpdatesTo(this@GroupAdapter)
            }
        }

        fun move(from: Int, to: Int) {
            if (from < 0 || to < 0) return
            // For example [A, B, C] from 2 to 0: removeAt(2) leaves [A, B], and add(0, C) gives
            // [C, A, B].
            rows.add(to, rows.removeAt(from))
            notifyItemMoved(from, to)
            moved = true
        }

        fun commitMove() {
            if (!moved) return
            moved = false
            // Ids are copied on the main thread, so the IO save never reads rows while they
            // change.
            val ids = rows.map { it.group.id }
            lifecycleScope.launch(Dispatchers.IO) { saveGroupOrder(ids) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            GroupHolder(this@GroupFragment, LayoutGroupItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = rows.size

        /**
         * A row counts as running when its group id is in the current updating set.
         */
        override fun onBindViewHolder(holder: GroupHolder, position: Int) =
            holder.bind(rows[position], rows[position].group.id in updating)
    }

    class GroupHolder(val fragment: GroupFragment, val binding: LayoutGroupItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * with(fragment) supplies resources, getString and edit for the row.
         */
        fun bind(row: Row, running: Boolean) = with(fragment) {
            val group = row.group
            val binding = this@GroupHolder.binding
            binding.groupName.text = group.displayName()
            // The count picks the plural form after conversion to Int, and it is also the number
            // shown.
            binding.groupInfo.text = resources.getQuantityString(R.plurals.grp_profiles, row.count.toInt(), row.count)
            binding.groupUrl.text = group.url
            binding.groupUrl.isVisible = group.isSubscription
            binding.groupType.text = getString(if (group.isSubscription) R.string.grp_subscription else R.string.grp_basic)
            // The failure map is read at bind time, which is why the failures collector rebinds
            // all rows.
            val failure = SubscriptionClient.failures.value[group.id]
            binding.groupStatus.text = failure?.let { getString(R.string.update_failed, it) }
            binding.groupStatus.isVisible = failure != null
            binding.groupQuota.isVisible = false
            // Quota and refresh are always hidden in this list.
            binding.groupRefresh.isVisible = false
            binding.subscriptionUpdateProgress.isVisible = running
            binding.groupUpdate.isVisible = group.isSubscription
            // While an update runs, the button stays visible but cannot start another one.
            binding.groupUpdate.isEnabled = !running
            binding.groupUpdate.setOnClickListener(GroupHolderClickListener(fragment, group, 0))
            binding.options.setOnClickListener(GroupHolderClickListener(fragment, group, 1))
            binding.edit.setOnClickListener { edit(group.id) }
        }

        companion object {
            /** The update button: refresh the subscription. */
            fun onUpdateClick(f: GroupFragment, group: ProxyGroup, view: View) {
                // Runs in the fragment's lifecycle scope. The row's progress and button state
                // change only through the states collector.
                f.lifecycleScope.launch { refreshSubscription(group) }
            }

            /** The options button: a menu with clear. */
            fun onOptionsClick(f: GroupFragment, group: ProxyGroup, view: View) {
                // The popup is anchored to the tapped options button.
                PopupMenu(f.requireContext(), view).apply {
                    menu.add(R.string.grp_clear).setOnMenuItemClickListener {
                        f.confirmClear(group)
                        true
                    }
                }.show()
            }
        }
    }
}

/*
 * The dialog keeps one mutable list of server strings that the row adapter, the drag helper and
 * the add, edit and preset dialogs all change in place. After every change they call update(),
 * which redraws all rows and refreshes the empty label, the race hint and the validation message
 * from that list. show() must run before anything else because it creates the binding that
 * update() reads. Nothing leaves the dialog until OK, which joins the list into one string for the
 * callback.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutDnsServerDialogBinding
import io.nekohasekai.sagernet.databinding.LayoutDnsServerListBinding
import io.nekohasekai.sagernet.databinding.LayoutDnsServerRowBinding
import io.nekohasekai.sagernet.outbound.config.DnsServers

/**
 * Edits a comma-separated list of DNS servers as rows: add, edit (tap), remove and reorder (drag).
 * The neutral button replaces the whole list with one of the [presets] or [recent] values. With
 * [primaryNote] the first row is marked as the primary server. OK hands the list, joined with
 * ", ", to [onPicked].
 */
class DnsServerListDialog(
    private val context: Context,
    private val title: CharSequence?,
    text: String,
    private val presets: List<String>,
    private val recent: List<String>,
    private val primaryNote: Boolean,
    private val onPicked: (String) -> Unit,
) {

    /**
     * Working copy parsed from the start text, so " a, ,b " gives [a, b]. Every edit changes this
     * list, and Cancel drops those edits.
     */
    private val servers = split(text)
    /**
     * Set only in show(). Calling update() before show() would throw.
     */
    private lateinit var binding: LayoutDnsServerListBinding
    /**
     * Reads servers directly, so any change to the list needs a notify call or update() to appear.
     */
    private val adapter = Adapter()

    fun show(): AlertDialog {
        binding = LayoutDnsServerListBinding.inflate(LayoutInflater.from(context))
        binding.servers.layoutManager = LinearLayoutManager(context)
        binding.servers.adapter = adapter
        touchHelper.attachToRecyclerView(binding.servers)
        binding.add.setOnClickListener { editServer(-1) }
        binding.raceHint.setText(R.string.dns_server_race_hint)
        // Runs before the dialog is built, so the first view already has the right empty label,
        // hint and error.
        update()
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok) { _, _ -> onPicked(servers.joinToString(", ")) }
            .setNegativeButton(android.R.string.cancel, null)
        // Presets come first, then recent values, and a repeat keeps its first place. For example
        // presets [a] and recent [b, a] give [a, b].
        val choices = (presets + recent).distinct()
        // With no choices there is no neutral button at all. The null listener is replaced once
        // the dialog is shown.
        if (choices.isNotEmpty()) builder.setNeutralButton(R.string.dns_server_presets, null)
        val dialog = builder.show()
        // Set after show so that picking a preset keeps this dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { pickPreset(choices) }
        return dialog
    }

    /**
     * Replaces the whole list with the picked entry, while the list dialog stays open behind the
     * picker.
     */
    private fun pickPreset(choices: List<String>) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.dns_server_presets)
            .setItems(choices.toTypedArray()) { _, which ->
                servers.clear()
                // A stored choice such as "a, b" becomes two rows.
                servers.addAll(split(choices[which]))
                update()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Edits the server at [index], or adds a new one at the end when [index] is -1. */
    private fun editServer(index: Int) {
        // For an add the index is -1, so getOrNull gives null and the field starts empty.
        val edit = LayoutDnsServerDialogBinding.inflate(LayoutInflater.from(context))
        edit.server.setText(servers.getOrNull(index).orEmpty())
        MaterialAlertDialogBuilder(context)
            .setTitle(if (index < 0) R.string.dns_server_add else R.string.dns_server_edit)
            .setView(edit.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // One field may take several servers, separated by commas.
                val entered = split(edit.server.text?.toString().orEmpty())
                // An add of blank text changes nothing. An edit of blank text removes the row,
                // because the old entry goes and nothing is inserted.
                if (index < 0) {
                    servers.addAll(entered)
                } else {
                    // Removes one entry and inserts zero or more in its place. For example [a, b,
                    // c] with index 1 and "x, y" entered gives [a, x, y, c].
                    servers.removeAt(index)
                    servers.addAll(index, entered)
                }
                update()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Rebinds every row because an edit can shift positions and change which row carries the
     * primary note.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun update() {
        adapter.notifyDataSetChanged()
        binding.empty.visibility = if (servers.isEmpty()) View.VISIBLE else View.GONE
        // The hint only shows when at least two servers are listed.
        binding.raceHint.visibility = if (servers.size > 1) View.VISIBLE else View.GONE
        // The list as the core will read it; a problem is shown, the choice stays the user's.
        val problem = if (servers.isEmpty()) "" else DnsServers.dnsAddressListProblem(servers.joinToString(", "))
        binding.error.text = problem
        binding.error.visibility = if (problem.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Only vertical drags are handled. Swipe directions are 0, so no swipe ever starts.
     */
    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0,
    ) {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder,
        ): Boolean {
            // Positions are read when the move happens, because earlier moves have already shifted
            // the rows.
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            // Removes the entry and reinserts it. For example from 0 to 2 on [a, b, c]:
            // removeAt(0) leaves [b, c], and add(2, a) gives [b, c, a].
            servers.add(to, servers.removeAt(from))
            // Only animates the move. Labels such as the primary note stay stale until clearView
            // calls update().
            adapter.notifyItemMoved(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        // Rows move only by their drag handle.
        override fun isLongPressDragEnabled() = false

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // The primary note follows the first position.
            update()
        }
    })

    /**
     * Keeps the row binding so the adapter can fill the row's views.
     */
    private inner class Holder(val row: LayoutDnsServerRowBinding) : RecyclerView.ViewHolder(row.root)

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = servers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutDnsServerRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        @SuppressLint("ClickableViewAccessibility")
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = holder.row
            row.address.text = servers[position]
            // The note only appears when it is enabled, on row 0, and with at least two servers,
            // since a single server has nothing to rank.
            val primary = primaryNote && position == 0 && servers.size > 1
            row.note.visibility = if (primary) View.VISIBLE else View.GONE
            if (primary) row.note.setText(R.string.dns_server_primary)
            // The position is read at click time, not bind time, because drags move rows without
            // rebinding them.
            row.root.setOnClickListener { editServer(holder.bindingAdapterPosition) }
            row.remove.setOnClickListener {
                val at = holder.bindingAdapterPosition
                // A holder no longer tied to a position reports -1, and such taps are ignored.
                if (at >= 0) {
                    servers.removeAt(at)
                    update()
                }
            }
            // A touch down on the handle starts the drag. Returning false lets the event go on to
            // the normal touch handling.
            row.drag.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) touchHelper.startDrag(holder)
                false
            }
        }
    }

    private companion object {
        /**
         * Splits on commas, trims each part and drops blanks, so "a, ,b," gives [a, b]. Each call
         * returns a new mutable list, so callers can change it freely.
         */
        fun split(text: String): MutableList<String> =
            text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
    }
}

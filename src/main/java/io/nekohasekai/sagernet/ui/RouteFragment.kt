/*
 * Shows the stored route profiles in a list with the active one marked, and drives every action on
 * them from the toolbar menu, each row's popup menu and a route editor launched for a result.
 * Database and service work runs on Dispatchers.IO inside lifecycleScope, and switching, deleting,
 * importing, saving in the editor and remote updates all end with reload. reload reads every
 * profile plus the active route id and passes them to submitReload. The adapter keeps its own copy
 * of the list and the selected id, replaced whole on each submit. The fragment-level updating set
 * decides which rows show an update spinner.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteProfileItemBinding
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.ui.route.RouteProfileActivity
import io.nekohasekai.sagernet.ui.route.RouteQuickSwitch
import io.nekohasekai.sagernet.ui.route.RouteTesterActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The route profiles: the active one marked; tap or quick-switch, import (clipboard, country
 * bundle), remote updates, rule-set update, test, share (link or QR), delete.
 */
class RouteFragment : ToolbarFragment(), androidx.appcompat.widget.Toolbar.OnMenuItemClickListener {

    val adapter = RouteAdapter()
    /**
     * Ids of profiles whose rows show the update progress indicator. onBindViewHolder reads it on
     * each bind, so a change here only appears once that row is rebound, for example through
     * notifyProfileChanged.
     */
    val updating: MutableSet<Long> = hashSetOf()
    /**
     * Holds the last opened non-cancelable progress dialog, from a repository refresh or a remote
     * update; each new one overwrites the reference.
     */
    var progressDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LayoutRouteBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setTitle(R.string.drawer_route)
        toolbar?.inflateMenu(R.menu.route_menu)
        toolbar?.setOnMenuItemClickListener(this)
        // The non-null assertion throws if the inflated layout has no route_list view.
        val list = view.findViewById<RecyclerView>(R.id.route_list)!!
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // The first load starts only after the adapter is attached to the list.
        reload()
    }

    /** Reads the profiles and the active route off the main thread, then shows them. */
    fun reload() {
        // The work is tied to the fragment's lifecycle: if the fragment is destroyed first, the
        // coroutine is cancelled and nothing is submitted.
        lifecycleScope.launch {
            // Both values are read in one IO block and come back as a Pair, which is destructured
            // on the main thread.
            val (profiles, selected) = withContext(Dispatchers.IO) { RouteManager.all() to RouteManager.activeRouteId() }
            submitReload(profiles, selected, emptyMap())
        }
    }

    /**
     * Returns true for each handled item id and false for any other, including the early return in
     * the clipboard branch, which still counts as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_quick_switch -> RouteQuickSwitch.show(this) { reload() }
            // which is the index into the two-item array, so EXTRA_REMOTE is true only for the
            // second entry (remote) and false for local.
            R.id.action_new_route -> MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.route_new)
                .setItems(arrayOf(getString(R.string.route_new_local), getString(R.string.route_new_remote))) { _, which ->
                    openEditor(Intent().putExtra(RouteProfileActivity.EXTRA_REMOTE, which == 1))
                }
                .show()
            R.id.action_import_clipboard -> {
                // Only the first clip item is read as text. An empty clipboard, a clip with no
                // items or an item with no text all become the empty string, which is still passed
                // on.
                val clip = (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString().orEmpty()
                val host = activity as? AppCompatActivity ?: return true
                lifecycleScope.launch { importFromClipboard(clip, host) }
            }
            // The remote route ids are read on IO first, then updateRemote runs on the main thread
            // with them.
            R.id.action_update_remote -> lifecycleScope.launch {
                updateRemote(withContext(Dispatchers.IO) { remoteRouteIds() })
            }
            R.id.action_download_profiles -> lifecycleScope.launch { showDownloadProfiles() }
            R.id.action_refresh_repo -> {
                // The dialog cannot be dismissed by back or an outside tap; it is both stored in
                // progressDialog and handed to refreshRepository.
                val dialog = MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.route_refresh_repo)
                    .setMessage(R.string.route_repo_refreshing).setCancelable(false).show()
                progressDialog = dialog
                lifecycleScope.launch { refreshRepository(dialog) }
            }
            R.id.action_update_rule_sets -> {
                // The rule-set update needs the service bound through MainActivity's connection;
                // any other host activity or an unbound connection gets the no-service message
                // instead.
                val service = (activity as? MainActivity)?.connection?.service
                if (service == null) {
                    message(R.string.route_update_rule_sets, getString(R.string.route_rule_sets_no_service))
                } else lifecycleScope.launch {
                    // A null or empty error counts as success and shows the count; any other error
                    // text is shown in the failure message.
                    val (count, error) = withContext(Dispatchers.IO) { runRuleSetUpdate(service) }
                    message(
                        R.string.route_update_rule_sets,
                        if (error.isNullOrEmpty()) getString(R.string.route_rule_sets_updated, count)
                        else getString(R.string.route_rule_sets_failed, error),
                    )
                }
            }
            else -> return false
        }
        return true
    }

    /** Updates the remote routes [ids] one by one with a progress dialog, then shows them. */
    fun updateRemote(ids: List<Long>) {
        // Without a context the fragment is detached, so nothing runs, not even reload.
        val ctx = context ?: return
        // The list reloads first, so it is refreshed even when there is nothing to update.
        reload()
        if (ids.isEmpty()) {
            message(R.string.route_update_remote, getString(R.string.route_update_none))
            return
        }
        val binding = LayoutProgressListBinding.inflate(layoutInflater)
        // Progress is counted in routes: with 3 ids the bar is full at 3.
        binding.progressLinear.max = ids.size
        // The Cancel button only sets this flag, which runRemoteUpdates receives; it does not
        // cancel the coroutine.
        val cancelled = AtomicBoolean()
        val dialog = MaterialAlertDialogBuilder(ctx).setTitle(R.string.route_update_remote).setView(binding.root)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancelled.set(true) }
            .show()
        progressDialog = dialog
        lifecycleScope.launch {
            runRemoteUpdates(this@RouteFragment, ids, cancelled, binding, ids.size, dialog)
            reload()
        }
    }

    /**
     * Registered as a property initializer, before the fragment is created, as
     * registerForActivityResult requires. Only RESULT_OK reloads the list; other result codes
     * leave it as is.
     */
    private val editor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) reload()
        // The active route saved: the running service reloads to apply it.
        if (it.resultCode == Activity.RESULT_OK && it.data?.getLongExtra("savedId", 0L) == RouteManager.activeRouteId()) needReload()
    }

    /** Opens the route editor with [extras] (a stored profile's id, or what a new one starts as). */
    fun openEditor(extras: Intent) {
        // The extras are copied onto an explicit intent, so the editor gets exactly what the
        // caller set, such as EXTRA_ID for a stored profile or EXTRA_REMOTE for a new one.
        editor.launch(Intent(requireContext(), RouteProfileActivity::class.java).putExtras(extras))
    }

    /** A dialog to paste route text into; it stays open while the text does not parse. */
    fun pasteDialog() {
        val host = activity as? AppCompatActivity ?: return
        val input = EditText(host)
        val dialog = MaterialAlertDialogBuilder(host)
            .setTitle(R.string.route_import_paste)
            .setView(input)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Setting the button's listener after show replaces the default click handling, so a tap
        // no longer dismisses the dialog; pasteFromDialog receives the dialog along with the text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            lifecycleScope.launch { pasteFromDialog(input.text.toString(), host, dialog) }
        }
    }

    /** Stores an imported profile (a bare rule array becomes a new profile too) and shows it. */
    fun applyImported(profile: RouteProfile, legacyArray: Boolean) {
        lifecycleScope.launch {
            // Only a bare rule array with a blank name gets the placeholder name; other imports
            // keep their name as it is.
            if (legacyArray && profile.name.isBlank()) profile.name = getString(R.string.route_unnamed)
            // The id carried in the imported text is not kept; it is reset to 0 before the profile
            // is saved.
            profile.id = 0L
            withContext(Dispatchers.IO) { RouteManager.save(profile) }
            snackbar(getString(R.string.route_imported, profile.name)).show()
            reload()
        }
    }

    fun message(titleRes: Int, text: String) {
        // Skipped without a context, so a message arriving after detach is dropped.
        val ctx = context ?: return
        MaterialAlertDialogBuilder(ctx).setTitle(titleRes).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** Makes [profile] the route in use; a running service reloads with it. */
    private fun switchTo(profile: RouteProfile) {
        lifecycleScope.launch {
            // switchProfile runs to the end before the list reloads, so the active mark moves only
            // afterwards.
            switchProfile(this@RouteFragment, profile)
            reload()
        }
    }

    private fun options(anchor: View, profile: RouteProfile) {
        val menu = PopupMenu(anchor.context, anchor)
        menu.inflate(R.menu.route_item_menu)
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_test_route -> startActivity(
                    Intent(requireContext(), RouteTesterActivity::class.java)
                        .putExtra(RouteTesterActivity.EXTRA_ROUTE_ID, profile.id),
                )
                // Sharing runs on IO; the two branches differ only in the trailing true, which
                // selects the QR form.
                R.id.action_share_link -> lifecycleScope.launch(Dispatchers.IO) { shareRouteLink(this@RouteFragment, profile.id) }
                R.id.action_share_qr -> lifecycleScope.launch(Dispatchers.IO) { shareRouteLink(this@RouteFragment, profile.id, true) }
                // Deletes by id with no confirmation step, then reloads.
                R.id.action_delete -> lifecycleScope.launch {
                    withContext(Dispatchers.IO) { SagerDatabase.routeDao.deleteProfile(profile.id) }
                    reload()
                }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        menu.show()
    }

    /**
     * An inner class, so rows can read the fragment's updating set and call switchTo, options and
     * openEditor.
     */
    inner class RouteAdapter : RecyclerView.Adapter<RouteAdapter.Holder>() {
        private var profiles: List<RouteProfile> = emptyList()
        private var selectedId = 0L

        /**
         * Replaces the list and the selected id wholesale and rebinds every row.
         */
        fun submit(profiles: List<RouteProfile>, selectedId: Long, usage: Map<Long, String>) {
            this.profiles = profiles
            this.selectedId = selectedId
            notifyDataSetChanged()
        }

        /**
         * Rebinds only the row with that id; an id not in the list gives index -1 and is ignored.
         */
        fun notifyProfileChanged(id: Long) {
            val index = profiles.indexOfFirst { it.id == id }
            if (index >= 0) notifyItemChanged(index)
        }

        inner class Holder(val binding: LayoutRouteProfileItemBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutRouteProfileItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = profiles.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val profile = profiles[position]
            val b = holder.binding
            // A blank name shows as the id followed by '#', so id 12 is shown as "12#".
            b.profileName.text = profile.name.ifBlank { "${profile.id}#" }
            // The rule count both picks the plural form and fills the number, e.g. "1 rule"
            // against "3 rules".
            b.profileSummary.text = resources.getQuantityString(R.plurals.route_rule_count, profile.rules.size, profile.rules.size)
            b.profileRemote.visibility = if (profile.is_remote) View.VISIBLE else View.GONE
            b.profileRemote.text = profile.remote_url
            // INVISIBLE keeps the mark's layout space on unmarked rows, unlike GONE.
            b.activeMark.visibility = if (profile.id == selectedId) View.VISIBLE else View.INVISIBLE
            b.updateProgress.visibility = if (profile.id in updating) View.VISIBLE else View.GONE
            // Tapping the already active row does nothing; any other row switches to it.
            b.root.setOnClickListener { if (profile.id != selectedId) switchTo(profile) }
            b.options.setOnClickListener { options(it, profile) }
            b.edit.setOnClickListener { openEditor(Intent().putExtra(RouteProfileActivity.EXTRA_ID, profile.id)) }
        }
    }
}

/*
 * Manages the IP lists screen: a RecyclerView of lists filled by reloadIpLists, a ViewModel that
 * runs multi-file imports and outlives configuration changes, and launchers for the import and
 * export document pickers. Reloads are requested by sending into the conflated reloads channel,
 * from the updater listener, the add-defaults action and import reports, and updateIpListsUi turns
 * each signal into one reloadIpLists call. While the activity is at least STARTED, three
 * coroutines run the loading job, the version observer and the report display, and they are
 * cancelled when it drops below. A drag reorders only the adapter's list until it ends, when the
 * new id order is committed on IO.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutIpListItemBinding
import io.nekohasekai.sagernet.databinding.LayoutIpListsBinding
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListUpdater
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.ui.SaveDocument
import io.nekohasekai.sagernet.ui.ThemedActivity
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The IP list manager: every visible list with its source and state; add the default lists,
 * import files, export, duplicate, reorder by dragging, delete, refresh remote lists.
 */
class IpListsActivity : ThemedActivity() {

    /** The outcome of one import: a line per picked file. */
    class ImportReport(val lines: List<String>, val added: Int)

    /** Holds the import state across configuration changes. */
    class ListsModel : ViewModel() {
        /** Bumped when [importing] changes. */
        val version = MutableStateFlow(0)
        /**
         * UNLIMITED, so trySend at the end of an import never fails even when no activity is
         * collecting; reports wait in the channel until one collects them.
         */
        val reports = Channel<ImportReport>(Channel.UNLIMITED)
        /**
         * Volatile because importFiles writes it on an IO thread while renderImport reads it on
         * the main thread.
         */
        @Volatile
        var importing = false
            private set

        /** Imports each file as a new user list named after it. */
        suspend fun importFiles(uris: List<Uri>): ImportReport = withContext(Dispatchers.IO) {
            // The flag is set and the version bumped before any file is read; the finally block
            // clears both even if the import throws or is cancelled.
            importing = true
            version.update { it + 1 }
            try {
                val lines = ArrayList<String>()
                var added = 0
                for (uri in uris) {
                    // Falls back to the Uri's last path segment, then to the empty string.
                    val file = displayName(app.contentResolver, uri) ?: uri.lastPathSegment.orEmpty()
                    val outcome = try {
                        // A provider that returns no stream is treated as an empty file, which is
                        // still parsed like any other bytes.
                        val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            ?: ByteArray(0)
                        IpListUpdater.parseImportBytes(bytes)
                    } catch (e: Exception) {
                        // Any read or parse exception becomes an outcome holding only the message,
                        // so one bad file does not stop the rest.
                        IpListUpdater.ImportOutcome(e.readableMessage)
                    }
                    // A file with an error gets a failure line and nothing is stored for it.
                    if (outcome.error.isNotEmpty()) {
                        lines += app.getString(R.string.iplist_log_failed, file, outcome.error)
                        continue
                    }
                    // The last extension is dropped: "block.txt" becomes "block", "a.b.txt"
                    // becomes "a.b", and ".txt" would give an empty name, so it keeps
                    // "block.txt"-style full names instead.
                    val list = IpList(name = file.substringBeforeLast('.').ifEmpty { file }, entries = outcome.entries)
                    // A false return from addIpList is reported as a store failure for that file.
                    if (!IpListsRepo.addIpList(list)) {
                        lines += app.getString(R.string.iplist_log_failed, file, app.getString(R.string.iplist_store_failed))
                        continue
                    }
                    // Only stored lists are counted: three files with one failure give added = 2.
                    added++
                    var line = "$file: " + IpListTexts.entries(app, list.entryCount)
                    // The unreadable part is appended only when some lines were rejected.
                    if (outcome.rejected > 0) line += ", " + IpListTexts.unreadable(app, outcome.rejected, outcome.samples)
                    lines += line
                }
                // The report is both returned and queued on reports for whichever activity
                // instance is collecting.
                ImportReport(lines, added).also { reports.trySend(it) }
            } finally {
                importing = false
                version.update { it + 1 }
            }
        }
    }

    /**
     * viewModels returns the same ListsModel across configuration changes, so an import started
     * before a rotation keeps running.
     */
    internal val model: ListsModel by viewModels()
    /**
     * CONFLATED keeps at most one pending signal: several sends before the collector runs collapse
     * into one reload.
     */
    internal val reloads = Channel<Unit>(Channel.CONFLATED)
    /** A list to scroll to once the lists reload. */
    internal var pendingSelect = -1L

    private lateinit var binding: LayoutIpListsBinding
    private val adapter = ListsAdapter()
    /**
     * Names keyed by related test id, replaced on every reload and looked up by each row's
     * subtitle.
     */
    private var scans: Map<Long, String> = emptyMap()
    /**
     * The list being exported, set before the save picker opens because the picker's result
     * carries only a Uri; -1 means none.
     */
    private var exportId = -1L

    /**
     * An empty selection, as after a cancelled picker, does nothing.
     */
    private val importFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) lifecycleScope.launch { reportAction(model, uris) }
    }

    private val exportFile = registerForActivityResult(SaveDocument("text/plain")) { uri ->
        val id = exportId
        // A cancelled picker gives a null Uri, and nothing is written.
        if (uri == null || id < 0) return@registerForActivityResult
        lifecycleScope.launch {
            // A negative count is shown as failure; any other value as an entry count.
            val count = withContext(Dispatchers.IO) { writeEntries(id, uri) }
            snackbar(
                if (count < 0) getString(R.string.iplist_export_failed)
                else IpListTexts.entries(this@IpListsActivity, count),
            ).show()
        }
    }

    private val updateListener = object : IpListUpdater.Listener {
        // Every update, with or without an error, only requests a reload.
        override fun onListUpdated(id: Long, error: String) {
            reloads.trySend(Unit)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutIpListsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.root.findViewById(R.id.toolbar))
        supportActionBar?.run {
            setTitle(R.string.iplist_lists_title)
            setDisplayHomeAsUpEnabled(true)
        }
        // -1 when the intent carries no list to scroll to.
        pendingSelect = intent.getLongExtra("selectListId", -1L)
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        // Up and down drags only; the swipe directions are 0, so onSwiped never fires.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder,
            ): Boolean {
                // Moves the row in the adapter only; nothing is stored until the drag ends.
                adapter.move(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // clearView runs when the drag ends; the id order is read on the main thread
                // before the IO commit, so later adapter changes do not alter what is committed.
                val ids = adapter.lists.map { it.id }
                lifecycleScope.launch(Dispatchers.IO) { commitMoveAction(ids) }
            }
        }).attachToRecyclerView(binding.list)
        // Added in onCreate and removed in onDestroy, so the listener stays registered while the
        // activity is stopped too.
        IpListUpdater.addListener(updateListener)
        lifecycleScope.launch {
            // The three coroutines restart each time the activity comes back to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { IpListsLoadingJob(this@IpListsActivity).load(this) }
                launch { observeVersion() }
                launch { showImportReports() }
            }
        }
    }

    override fun onDestroy() {
        IpListUpdater.removeListener(updateListener)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ip_lists_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_new_list -> startActivity(IpListEditActivity.intent(this, -1L))
            R.id.action_add_defaults -> lifecycleScope.launch {
                val added = withContext(Dispatchers.IO) { addedAction() }
                snackbar(resources.getQuantityString(R.plurals.iplist_defaults_added, added, added)).show()
                reloads.trySend(Unit)
            }
            R.id.action_import -> importFiles.launch(arrayOf("text/*", "application/octet-stream"))
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Snackbars anchor to the coordinator layout instead of the content view used by the base
     * class.
     */
    override fun snackbarInternal(text: CharSequence): Snackbar =
        Snackbar.make(binding.coordinator, text, Snackbar.LENGTH_LONG)

    fun message(title: CharSequence, text: CharSequence) {
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    internal fun renderImport() {
        binding.importing.visibility = if (model.importing) View.VISIBLE else View.GONE
    }

    internal fun showReport(report: ImportReport) {
        // The reload is requested first, then the per-file lines are shown joined by newlines
        // under a title with the added count.
        reloads.trySend(Unit)
        message(
            resources.getQuantityString(R.plurals.iplist_imported, report.added, report.added),
            report.lines.joinToString("\n"),
        )
    }

    /**
     * Mode "wt" truncates an existing file, so an export replaces its old content; a null stream
     * becomes an IOException naming the Uri.
     */
    internal fun openForWrite(uri: Uri): OutputStream =
        contentResolver.openOutputStream(uri, "wt") ?: throw java.io.IOException(uri.toString())

    internal suspend fun performDeleteIpList(list: IpList) = deleteAction(this, list)

    /** Reads the lists off the main thread and shows them. */
    internal suspend fun reloadIpLists() {
        val (lists, scanNames) = withContext(Dispatchers.IO) { loadIpLists() }
        scans = scanNames
        adapter.submit(lists)
        binding.empty.visibility = if (lists.isEmpty()) View.VISIBLE else View.GONE
        // pendingSelect is cleared only once its list is found, so a list that appears in a later
        // reload is still scrolled to; an id never found stays pending.
        val select = pendingSelect
        if (select >= 0) {
            val index = lists.indexOfFirst { it.id == select }
            if (index >= 0) {
                pendingSelect = -1
                binding.list.scrollToPosition(index)
            }
        }
    }

    /** Reloads on every database change until cancelled. */
    internal suspend fun watch() {
        // The observer stays registered while this coroutine is suspended; cancelling it, as when
        // the activity drops below STARTED, runs the finally block that removes it.
        val observer = ReloadObserverAction(this).observe()
        try {
            awaitCancellation()
        } finally {
            RemoveObserverAction(observer).remove()
        }
    }

    private fun showMenu(anchor: View, list: IpList) {
        PopupMenu(this, anchor).apply {
            menuInflater.inflate(R.menu.ip_list_item_menu, menu)
            setOnMenuItemClickListener { item -> onListMenuItemClick(this@IpListsActivity, list, item) }
        }.show()
    }

    inner class ListHolder(val item: LayoutIpListItemBinding) : RecyclerView.ViewHolder(item.root) {
        fun bind(list: IpList) {
            item.listName.text = list.name
            // The subtitle gets the name of the related test, or null when scans has no entry for
            // that id.
            item.listSubtitle.text = IpListTexts.subtitle(this@IpListsActivity, list, scans[list.relatedTestId])
            val error = IpListTexts.error(this@IpListsActivity, list)
            item.listError.text = error
            item.listError.visibility = if (error.isEmpty()) View.GONE else View.VISIBLE
            item.listStatus.visibility = View.GONE
            // Only remote lists with the User role offer a refresh.
            val refreshable = list.isRemote() && list.role == IpList.Role.User
            val refreshing = IpListUpdater.isRefreshing(list.id)
            // The refresh button and the spinner never show together: while refreshing only the
            // spinner is visible.
            item.refresh.visibility = if (refreshable && !refreshing) View.VISIBLE else View.GONE
            item.refreshProgress.visibility = if (refreshing) View.VISIBLE else View.GONE
            item.refresh.setOnClickListener {
                IpListUpdater.refresh(list.id)
                // The row is rebound right after the refresh starts, so it reflects isRefreshing
                // at once; the listener's reload rebinds it again later.
                bind(list)
            }
            item.edit.setOnClickListener {
                startActivity(IpListEditActivity.intent(this@IpListsActivity, list.id))
            }
            item.root.setOnClickListener {
                startActivity(IpListEditActivity.intent(this@IpListsActivity, list.id))
            }
            item.options.setOnClickListener { showMenu(it, list) }
        }
    }

    inner class ListsAdapter : RecyclerView.Adapter<ListHolder>() {
        /**
         * Replaced by submit and reordered in place by move; clearView reads its ids as the order
         * to commit.
         */
        var lists: MutableList<IpList> = ArrayList()

        fun submit(items: List<IpList>) {
            // A mutable copy, so drag moves never change the caller's list.
            lists = items.toMutableList()
            @Suppress("NotifyDataSetChanged")
            notifyDataSetChanged()
        }

        fun move(from: Int, to: Int) {
            // Positions outside the list, such as -1 for a holder that is no longer bound, are
            // ignored.
            if (from !in lists.indices || to !in lists.indices) return
            // Removing, then inserting at the target moves one item: moving 0 to 2 in [A, B, C]
            // gives [B, C, A].
            lists.add(to, lists.removeAt(from))
            notifyItemMoved(from, to)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ListHolder(LayoutIpListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = lists.size

        override fun onBindViewHolder(holder: ListHolder, position: Int) = holder.bind(lists[position])
    }

    companion object {
        /** The display name of [uri], or null when the provider has none. */
        @JvmStatic
        fun displayName(resolver: ContentResolver, uri: Uri): String? = try {
            // Only the display-name column is queried; an empty cursor gives null.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            // A failing query is swallowed, and any null result falls back to the Uri's last path
            // segment, which itself may be null.
            null
        } ?: uri.lastPathSegment

        @JvmStatic
        fun onListMenuItemClick(activity: IpListsActivity, list: IpList, item: MenuItem): Boolean {
            // The menu item's title becomes the dialog or action title; an item without one uses
            // the empty string.
            val title = item.title ?: ""
            when (item.itemId) {
                // The validator returns an error text for an empty name and an empty string to
                // accept it; the suggested name is the copy-name string built from the list's
                // name.
                R.id.action_duplicate -> IpListTexts.prompt(
                    activity, title, activity.getString(R.string.iplist_name), activity.getString(R.string.iplist_copy_name, list.name),
                    validate = { if (it.isEmpty()) activity.getString(R.string.iplist_name_required) else "" },
                ) { name -> activity.lifecycleScope.launch { activity.duplicateIpList(title.toString(), list, name) } }

                R.id.action_export -> {
                    // exportId must be set before launch, since the picker's callback receives
                    // only the Uri.
                    activity.exportId = list.id
                    // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and
                    // bar in the name become '_', so "a/b" suggests "a_b.txt".
                    activity.exportFile.launch("${list.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")}.txt")
                }

                // The delete runs in the activity's lifecycleScope with the menu title passed
                // along.
                R.id.action_delete -> activity.lifecycleScope.launch { activity.deleteIpList(list, title.toString()) }
                else -> return false
            }
            return true
        }
    }
}

/** Reloads the lists each time [IpListsActivity.reloads] is signalled. */
internal suspend fun updateIpListsUi(a: IpListsActivity) {
    // Runs until the channel is closed or the calling coroutine is cancelled; because the channel
    // is conflated, a burst of signals can yield a single reload.
    for (signal in a.reloads) a.reloadIpLists()
}

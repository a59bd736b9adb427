package io.nekohasekai.sagernet.ui.iplist

import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.scan.EndpointSource
import io.nekohasekai.sagernet.scan.EndpointSources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The connection-endpoint override section of the profile editor: which IP sources
 * build connections for this profile (following the group's sources, its own
 * address, or one attached list), with a live hint of what a connection resolves to.
 */
class EndpointSourceSection(
    private val fragment: PreferenceFragmentCompat,
    private val groupId: Long,
) {

    private val store = DataStore.profileCacheStore

    var active = false
        private set
    private var modeRow: ListPreference? = null
    private var hintRow: Preference? = null
    private var listMenu: IpListMenu? = null

    // Resolution runs off the main thread.
    private var hintJob: Job? = null
    private var hintFor: String? = null

    /** Adds the section's rows to the fragment and wires them up. */
    fun attach() {
        fragment.addPreferencesFromResource(R.xml.endpoint_source_preferences)
        // If any row is missing, the section stays inactive and refresh and useOwn do nothing.
        val category = fragment.findPreference<PreferenceCategory>(KEY_CATEGORY) ?: return
        val modeRow = fragment.findPreference<ListPreference>(KEY_MODE) ?: return
        val listRow = fragment.findPreference<ListPreference>(KEY_LIST) ?: return
        val hintRow = fragment.findPreference<Preference>(KEY_HINT) ?: return

        // The blocker is three-state, set by load: empty means editable, SILENT hides the whole
        // section, and any other text replaces the rows with that note.
        when (val blocker = store.getString(KEY_BLOCKER).orEmpty()) {
            SILENT -> {
                // Blocked with nothing to say: hide the section.
                category.isVisible = false
                return
            }
            else -> if (blocker.isNotEmpty()) {
                modeRow.isVisible = false
                listRow.isVisible = false
                hintRow.summary = blocker
                hintRow.isVisible = true
                return
            }
        }

        active = true
        this.modeRow = modeRow
        this.hintRow = hintRow
        val listMenu = IpListMenu(listRow, false).also { listMenu = it }
        listRow.summaryProvider = Preference.SummaryProvider<ListPreference> {
            (it.entry ?: "").toString()
        }
        modeRow.summaryProvider = Preference.SummaryProvider<ListPreference> {
            (it.entry ?: "").toString()
        }
        applyModes()

        modeRow.setOnPreferenceChangeListener { _, value ->
            if (value != MODE_LIST) return@setOnPreferenceChangeListener true
            // "List" with nothing selected is a dead configuration; chain into
            // choosing one when the manager has lists, otherwise no.
            listMenu.selectFirstIfUnset()
        }
        listMenu.load(fragment) {
            applyModes()
            // The chosen list may have been deleted or given new endpoints from the
            // manager; recompute even when (mode, id) is textually unchanged.
            hintFor = null
            refresh()
        }
        refresh()
    }

    /** Re-render the hint after the mode or list selection changed, resolving off-main. */
    fun refresh() {
        // Blocked or incomplete sections never resolve, so the hint row keeps the blocker note.
        if (!active) return
        val mode = store.getString(KEY_MODE) ?: MODE_INHERIT
        (fragment.findPreference<Preference>(KEY_LIST))?.isVisible = mode == MODE_LIST
        val listId = listMenu?.selectedId() ?: -1L
        val key = "$mode/$listId"
        // The key combines mode and list id, for example "list/3" or "inherit/-1", so repeating a
        // refresh with the same selection skips another resolve.
        if (key == hintFor) return
        hintFor = key

        // Cancelling the previous job keeps an older, slower resolution from overwriting the hint
        // for the newer selection.
        hintJob?.cancel()
        hintJob = fragment.lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) { hintText(mode, listId) }
            hintRow?.let { row ->
                row.summary = text
                row.isVisible = text.isNotEmpty()
            }
        }
    }

    /** The Test connection action forced an override: switch the row rather than strand it. */
    fun useOwn() {
        if (!active) return
        modeRow?.value = MODE_OWN
    }

    // Mode choices; the list entry only appears when lists exist or one is selected.
    private fun applyModes() {
        val row = modeRow ?: return
        val context = row.context
        // A stored-but-invisible "list" leaves the row selecting a value it doesn't
        // list, so ListPreference falls back to the first entry and the summary reads
        // "Inherit" — which is not what will resolve. Keep the selected entry visible.
        val showList = (row.value ?: MODE_INHERIT) == MODE_LIST ||
            (listMenu?.choices()?.isNotEmpty() == true)
        val entries = arrayListOf<CharSequence>(
            context.getString(R.string.endpoint_mode_inherit),
            context.getString(R.string.endpoint_mode_own),
        )
        val values = arrayListOf<CharSequence>(MODE_INHERIT, MODE_OWN)
        if (showList) {
            entries.add(context.getString(R.string.endpoint_mode_list))
            values.add(MODE_LIST)
        }
        row.entries = entries.toTypedArray()
        row.entryValues = values.toTypedArray()
    }

    private fun hintText(mode: String, listId: Long): String {
        val resolution = try {
            when (mode) {
                // A negative id means no list is chosen, so the empty text hides the hint row.
                MODE_LIST -> if (listId < 0) return "" else EndpointSources.resolve(
                    EndpointSource(
                        EndpointSource.Mode.IpList,
                        ipListId = listId,
                    ),
                )

                MODE_INHERIT -> EndpointSources.resolve(EndpointSources.groupSource(groupId))

                else -> return ""
            }
        } catch (e: Exception) {
            Logs.w(e)
            return ""
        }
        // A resolved address wins over a reported problem; with neither, the hint is hidden.
        return if (resolution.address.isNotEmpty()) {
            app.getString(R.string.endpoint_hint_connects, resolution.displayTarget(), resolution.origin)
        } else if (resolution.problem.isNotEmpty()) {
            app.getString(R.string.endpoint_hint_own_used, resolution.problem)
        } else {
            ""
        }
    }

    companion object {
        const val KEY_MODE = "profileEndpointMode"
        const val KEY_LIST = "profileEndpointList"
        const val MODE_INHERIT = "inherit"
        const val MODE_OWN = "own"
        const val MODE_LIST = "list"

        private const val KEY_CATEGORY = "profileEndpointCategory"
        private const val KEY_HINT = "profileEndpointHint"

        /** Editor-internal bindings: the blocker state and the load baseline. */
        private const val KEY_BLOCKER = "profileEndpointBlocker"
        private const val KEY_LOADED = "profileEndpointLoaded"
        private const val SILENT = "-"

        /** The endpoint JSON to persist on save, or null when nothing changed. */
        @JvmStatic
        fun pendingJson(): String? {
            val cache = DataStore.profileCacheStore
            // A blocked profile never saves an endpoint change.
            if (!cache.getString(KEY_BLOCKER).isNullOrEmpty()) return null
            val loaded = EndpointSource.fromJsonText(cache.getString(KEY_LOADED) ?: "{}")
            val mode = when (cache.getString(KEY_MODE)) {
                MODE_OWN -> EndpointSource(EndpointSource.Mode.Own)
                MODE_LIST -> {
                    val idText = cache.getString(KEY_LIST)
                    val listId = idText?.toLongOrNull()
                    // A list mode with a missing, unparsable or negative id, such as the "-1"
                    // seeded by load, saves as Inherit.
                    if (listId == null || listId < 0) {
                        EndpointSource() // Inherit
                    } else {
                        EndpointSource(EndpointSource.Mode.IpList, ipListId = listId)
                    }
                }

                else -> EndpointSource()
            }
            // A loaded Address source has no row here; compare it as Inherit.
            val reference = if (loaded.mode == EndpointSource.Mode.Address) {
                EndpointSource()
            } else {
                loaded
            }
            // Null tells the caller to leave the stored column untouched.
            if (mode == reference) return null
            return mode.toJsonText()
        }

        /**
         * Seed the cache store from [entity]'s stored source and precompute the
         * section's blocker state.
         */
        @JvmStatic
        fun load(entity: ProxyEntity?, groupId: Long, bean: Outbound?) {
            val cache = DataStore.profileCacheStore
            val currentJson = entity?.endpointJson ?: "{}"
            val loaded = EndpointSource.fromJsonText(currentJson)
            // The raw JSON is kept as the baseline that pendingJson compares against.
            cache.putString(KEY_LOADED, currentJson)
            cache.putString(
                KEY_MODE,
                when (loaded.mode) {
                    // An Address source has no row here, so it falls through to Inherit.
                    EndpointSource.Mode.IpList -> MODE_LIST
                    EndpointSource.Mode.Own -> MODE_OWN
                    else -> MODE_INHERIT
                },
            )
            cache.putString(
                KEY_LIST,
                (if (loaded.mode == EndpointSource.Mode.IpList) loaded.ipListId else -1L).toString(),
            )
            val blocker = try {
                // The blocker is checked on a fresh entity built from the group id and outbound,
                // not on the stored entity. A failing check counts as no blocker.
                EndpointSources.overrideBlocker(ProxyEntity(groupId = groupId).putOutbound(bean!!))
            } catch (e: Exception) {
                Logs.w(e)
                ""
            }
            // A blocked profile that follows a group with a concrete source, or any
            // non-own source, shows the blocker note; one on its own address hides
            // the section.
            val showBlocker = when (loaded.mode) {
                EndpointSource.Mode.Own -> false
                EndpointSource.Mode.Inherit -> {
                    val group = EndpointSources.groupSource(groupId).mode
                    group == EndpointSource.Mode.Address || group == EndpointSource.Mode.IpList
                }

                else -> true
            }
            cache.putString(KEY_BLOCKER, if (blocker.isEmpty()) "" else if (showBlocker) blocker else SILENT)
            // Lists are read only when the section will be editable. A failing read leaves the
            // earlier cached choices in place.
            if (blocker.isEmpty()) {
                try {
                    IpListChoices.load()
                } catch (e: Exception) {
                    Logs.w(e)
                }
            }
        }

        /** Writes [json] to the profile's endpoint column; false on failure or no row. */
        @JvmStatic
        fun store(id: Long, json: String): Boolean = try {
            // Zero updated rows means no profile has this id.
            SagerDatabase.proxyDao.updateEndpointJson(id, json) > 0
        } catch (e: Exception) {
            Logs.w(e)
            false
        }
    }
}

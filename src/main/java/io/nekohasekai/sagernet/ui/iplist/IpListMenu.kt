/*
 * Keeps a ListPreference's entries in step with the known IP list choices. It starts from a cached
 * snapshot and later swaps in a list loaded off the main thread. apply rebuilds the entries in
 * this order: the optional "none" entry (value -1), then a placeholder for a selected id not among
 * the known lists, then every known choice. The loaded flag decides whether that placeholder reads
 * as a missing list or as "…". select clears the flag, so a newly chosen id shows "…" until the
 * next load finishes.
 */
package io.nekohasekai.sagernet.ui.iplist

import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.profile.refreshSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IpListMenu(private val preference: ListPreference, private val none: Boolean) {

    /**
     * Null means nothing was cached; choices() treats that as an empty list.
     */
    private var lists: List<IpListChoice>? = IpListChoices.cached()
    private var loaded = false

    init {
        apply()
    }

    fun apply(id: Long = selectedId()) {
        val context = preference.context
        val names = ArrayList<CharSequence>()
        val values = ArrayList<CharSequence>()
        if (none) {
            names += context.getString(R.string.iplist_none)
            values += "-1"
        }
        val known = choices()
        // Keep an entry for a selected id that is not among the known lists
        if (id >= 0 && known.none { it.id == id }) {
            names += if (loaded) context.getString(R.string.iplist_missing_list) else "…"
            values += id.toString()
        }
        for (choice in known) {
            names += choice.name
            values += choice.id.toString()
        }
        preference.entries = names.toTypedArray()
        preference.entryValues = values.toTypedArray()
    }

    fun choices(): List<IpListChoice> = lists ?: emptyList()

    fun getLoaded(): Boolean = loaded

    fun load(fragment: PreferenceFragmentCompat, onLoaded: () -> Unit = {}) {
        fragment.lifecycleScope.launch {
            // The preference is only rebuilt and refreshed after loaded is set, so the placeholder
            // text and missing() see the new lists.
            lists = withContext(Dispatchers.IO) { IpListChoices.load() }
            loaded = true
            apply()
            preference.refreshSummary()
            onLoaded()
        }
    }

    fun missing(): Boolean {
        val id = selectedId()
        // Before loading finishes, or with no selection, a list cannot be judged missing.
        if (!loaded || id < 0) return false
        return choices().none { it.id == id }
    }

    fun select(id: Long) {
        loaded = false
        apply(id)
        preference.value = id.toString()
    }

    /**
     * Returns false only when there is no list to pick; otherwise the selection is valid or set to
     * the first list.
     */
    fun selectFirstIfUnset(): Boolean {
        val id = selectedId()
        if (id >= 0 && choices().any { it.id == id }) return true
        val first = choices().firstOrNull() ?: return false
        preference.value = first.id.toString()
        apply()
        return true
    }

    /**
     * A null or non-numeric value reads as -1, the same as the "none" entry.
     */
    fun selectedId(): Long = preference.value?.toLongOrNull() ?: -1L

}

/*
 * Binds the list preference under the given key to an IP list menu and keeps the chosen resolver
 * list id, as a string, in the profile cache store. A select made before attach is held in pending
 * and applied once the preference is found. After that, each select reloads the menu through the
 * same fragment and callback. Negative ids are written as -1.
 */
package io.nekohasekai.sagernet.ui.iplist

import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.ValidationForm
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.vtr

class ResolverListRow(private val key: String) {

    private var menu: IpListMenu? = null
    private var fragment: PreferenceFragmentCompat? = null
    private var onLoaded: () -> Unit = ::noOpLoaded
    // Selection requested before attach(); applied once the preference is bound.
    private var pending = -1L

    fun attach(fragment: PreferenceFragmentCompat, onLoaded: () -> Unit) {
        // If the preference is absent, attach returns early and the row stays unattached, so later
        // selects keep landing in pending.
        val preference = fragment.findPreference<ListPreference>(key) ?: return
        preference.setSummaryProvider { p -> summaryOf(p as ListPreference) }
        val menu = IpListMenu(preference, true)
        this.menu = menu
        this.fragment = fragment
        this.onLoaded = onLoaded
        if (pending >= 0) menu.select(pending)
        pending = -1
        menu.load(fragment, onLoaded)
    }

    fun select(id: Long) {
        val menu = menu
        val fragment = fragment
        if (menu == null || fragment == null) {
            pending = id
            return
        }
        menu.select(id)
        menu.load(fragment, onLoaded)
    }

    /**
     * For example, "3" reads as 3, while "-5", "abc" or a missing key read as -1.
     */
    fun read(): Int = DataStore.profileCacheStore.getString(key)?.toIntOrNull()?.takeIf { it >= 0 } ?: -1

    fun write(resolverListId: Int) {
        DataStore.profileCacheStore.putString(key, (if (resolverListId < 0) -1 else resolverListId).toString())
    }

    fun bindValidation(form: ValidationForm) {
        form.addRule(listOf(key), Severity.Warning) {
            // Warns only once an attached menu reports missing; before attach the rule yields an
            // empty string.
            if (menu?.missing() == true) vtr(R.string.resolver_iplist_missing) else ""
        }
    }

    private fun summaryOf(preference: ListPreference): CharSequence {
        val selection = preference.entry?.toString().orEmpty()
        val hint = preference.context.getString(R.string.resolver_iplist_hint)
        return "$selection\n$hint"
    }

    private fun noOpLoaded() = Unit
}

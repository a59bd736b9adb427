/*
 * Loads one group or subscription into the editor's profile cache store, lets a preference screen
 * edit it there, and writes it back to the database on save. onCreate loads off the main thread,
 * copies any prefilled type and link, attaches the nested GroupPreferenceFragment, and only then
 * starts marking changes as dirty. The fragment's rows read and write that cache through
 * GroupPreferenceListener, GlobalDefaultPreferenceListener and the companion statics. A form
 * validates chosen rows before saveAndExit runs save on the IO dispatcher. The two picker
 * launchers write the front and landing proxy ids back into the same cache and refresh their
 * summaries.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import androidx.preference.EditTextPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.group.SubscriptionClient
import io.nekohasekai.sagernet.group.SubscriptionNameFilter
import io.nekohasekai.sagernet.group.SubscriptionScheduler
import io.nekohasekai.sagernet.scan.EndpointSource
import io.nekohasekai.sagernet.ui.iplist.IpListMenu
import io.nekohasekai.sagernet.ui.settings.SettingChecks
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import moe.landaro.nb4a.ui.SimpleMenuPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits a group or a subscription ([EXTRA_ID]; none = a new group). A link passed in
 * ([EXTRA_LINK]) starts a new subscription with it.
 */
class GroupSettingsActivity : ThemedActivity(R.layout.layout_config_settings) {

    /**
     * Values above 0 name an existing group; 0 or less means a new one. After a new group is first
     * saved, save stores the new id here, so the result intent and later saves refer to it.
     */
    var editingId = 0L
    var unknownTypes: List<String> = emptyList()
    var loadedFront = -1L
    var loadedLanding = -1L
    /**
     * The endpoint JSON as loaded; editedEndpointJson compares the edit against it and returns
     * this exact text when nothing changed.
     */
    var loadedEndpoint = "{}"
    var groupCount = 0
    var profileCount = 0
    var defaultUserAgent = ""
    var defaultDevice = ""
    var globalSendHwid = false
    var defaultTlsVersion = ""
    var defaultHttpVersion = ""
    var globalAutoUpdate = 0
    var globalRespectServerInterval = false
    var serverIntervalHours = 0
    /**
     * Display names of picked proxies, keyed by profile id. showProxies falls back to the bare id
     * when an id has no entry here.
     */
    val proxyLabels = HashMap<Long, String>()
    var routeNames: Map<Long, String> = emptyMap()
    /**
     * Set by the fragment when it builds its rows. While it is still null, saveAndExit saves
     * without validating.
     */
    var form: ValidationForm? = null

    /**
     * A getter, so each use reads DataStore.profileCacheStore again.
     */
    private val cache get() = DataStore.profileCacheStore
    /**
     * Registered as a property initializer, before the activity starts, as the activity result API
     * requires; classId 0 and 1 tell the shared callback class which launcher is replying.
     */
    internal val pickFront = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), GroupSettingsResultCallback(this, 0),
    )
    internal val pickLanding = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), GroupSettingsResultCallback(this, 1),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No id extra gives 0, so the editor opens for a new group.
        editingId = intent.getLongExtra(EXTRA_ID, 0L)
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            setTitle(if (editingId > 0) R.string.grp_edit else R.string.grp_new)
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With nothing unsaved, back leaves at once; otherwise the dialog offers save
                // (classId 0), discard (classId 1) or cancel, which only closes the dialog.
                if (!DataStore.dirty) return finish()
                MaterialAlertDialogBuilder(this@GroupSettingsActivity)
                    .setTitle(R.string.unsaved_changes_prompt)
                    .setPositiveButton(R.string.yes, GroupSettingsClickListener(this@GroupSettingsActivity, 0))
                    .setNegativeButton(R.string.no, GroupSettingsClickListener(this@GroupSettingsActivity, 1))
                    .setNeutralButton(android.R.string.cancel, null)
                    .show()
            }
        })
        val link = intent.getStringExtra(EXTRA_LINK)
        lifecycleScope.launch {
            // Loading reads the database, so it runs on the IO dispatcher; true tells the first
            // creation apart from a restore after a configuration change.
            val found = withContext(Dispatchers.IO) {
                loadFound(savedInstanceState == null, link).also { found ->
                    // The prefilled type and link are set in the settings store; the editor reads the cache.
                    if (found && DataStore.dirty) {
                        cache.putString("groupType", DataStore.groupType.toString())
                        cache.putString("subscriptionLink", DataStore.subscriptionLink)
                    }
                }
            }
            // When loading reports nothing to edit, for example an id with no stored group, the
            // editor closes without showing the form.
            if (!found) {
                finish()
                return@launch
            }
            // commitNow runs the fragment's setup synchronously, so the writes its rows make
            // happen before the change listener below is attached.
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, GroupPreferenceFragment())
                .commitNow()
            // Edits from here on leave unsaved changes.
            cache.registerChangeListener(cacheListener)
        }
    }

    /**
     * Any write to the cache store after registration sets the dirty flag, which the back handler
     * and the unsaved-changes prompt check.
     */
    private val cacheListener = object : OnPreferenceDataStoreChangeListener {
        override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
            DataStore.dirty = true
        }
    }

    override fun onDestroy() {
        cache.unregisterChangeListener(cacheListener)
        super.onDestroy()
    }

    fun loadRouteChoices(group: ProxyGroup) {
        routeNames = RouteManager.all().associate { it.id to it.name }
    }

    /** Copies [group] into the editor's cache. */
    fun writeToCache(group: ProxyGroup) {
        cache.putString("groupName", group.name)
        // The type row stores "1" for a subscription and "0" for a plain group; save treats only
        // "1" as a subscription.
        cache.putString("groupType", if (group.isSubscription) "1" else "0")
        cache.putString("subscriptionLink", group.url)
        cache.putLong("groupFrontProxyId", group.frontProxyId)
        cache.putLong("groupLandingProxyId", group.landingProxyId)
        cache.putString("subNameFilter", group.subOptions.nameFilter)
        cache.putString("subNameExclude", group.subOptions.nameExclude)
        cache.putString("subCountryFilter", group.subOptions.countryFilter)
        cache.putStringSet("subTypeExclude", group.subOptions.typeExclude.toSet())
        // The row asks whether to update automatically, so it holds the inverse of skipAutoUpdate.
        cache.putBoolean("groupAutoUpdate", !group.skipAutoUpdate)
        cache.putString("subUpdateInterval", group.subOptions.updateInterval.toString())
        // Null, meaning follow the global setting, is stored as an empty string; save turns it
        // back into null because toBooleanStrictOrNull accepts only "true" and "false".
        cache.putString("subRespectServerInterval", group.subOptions.respectServerInterval?.toString().orEmpty())
        val endpoint = EndpointSource.fromJsonText(group.endpointJson)
        // Only the address and IP list modes get their own row values; every other mode is shown
        // as the empty choice, none.
        cache.putString("groupEndpointMode", endpointMode(endpoint))
        cache.putString("groupEndpointAddress", endpoint.address)
        cache.putString("groupEndpointList", endpoint.ipListId.toString())
        cache.putString("subUserAgent", group.subOptions.userAgent)
        cache.putString("subDevice", group.subOptions.device)
        cache.putString("subSendHwid", group.subOptions.sendHwid?.toString().orEmpty())
        cache.putString("subTlsVersion", group.subOptions.tlsVersion)
        cache.putString("subHttpVersion", group.subOptions.httpVersion)
    }

    /** The editor's row for [source]: a group's own-address source reads as none. */
    private fun endpointMode(source: EndpointSource) = when (source.mode) {
        EndpointSource.Mode.Address -> "address"
        EndpointSource.Mode.IpList -> "list"
        else -> ""
    }

    /** The endpoint source as edited; the stored text stays when the edit changed nothing. */
    fun editedEndpointJson(): String {
        val address = cache.getString("groupEndpointAddress").orEmpty().trim()
        // -1 when no list has been chosen.
        val listId = cache.getLong("groupEndpointList") ?: -1L
        // Rebuilds the source from the three rows; an unknown or empty mode gives a default
        // EndpointSource.
        val edited = when (cache.getString("groupEndpointMode")) {
            "address" -> EndpointSource(EndpointSource.Mode.Address, address = address)
            "list" -> EndpointSource(EndpointSource.Mode.IpList, ipListId = listId)
            else -> EndpointSource()
        }
        val loaded = EndpointSource.fromJsonText(loadedEndpoint)
        // The stored text is kept when the row mode is unchanged and either the edited source is
        // Inherit or equals the loaded one. If the loaded source had a mode that shows as none and
        // the edited source's mode is Inherit, that loaded mode therefore survives a save. With
        // address mode and the same host on both sides, the original text is kept byte for byte.
        if (endpointMode(edited) == endpointMode(loaded) && (edited.mode == EndpointSource.Mode.Inherit || edited == loaded)) {
            return loadedEndpoint
        }
        return edited.toJsonText()
    }

    fun proxyId(key: String): Long = cache.getLong(key) ?: -1L

    fun proxyLabel(id: Long): String? = ProfileManager.getProfile(id)?.displayName()

    /** Stores the edited group; a new subscription is fetched at once. */
    suspend fun save() {
        // A positive id whose group no longer exists saves nothing and returns early; otherwise a
        // fresh ProxyGroup is filled.
        val group = if (editingId > 0) GroupRepo.get(editingId) ?: return else ProxyGroup()
        group.name = cache.getString("groupName").orEmpty()
        // A plain group never keeps a link, even if the link row still holds text from an earlier
        // switch of type.
        group.url = if (cache.getString("groupType") == "1") cache.getString("subscriptionLink").orEmpty().trim() else ""
        group.frontProxyId = proxyId("groupFrontProxyId")
        group.landingProxyId = proxyId("groupLandingProxyId")
        group.skipAutoUpdate = cache.getString("groupAutoUpdate") == "false"
        group.subOptions.apply {
            nameFilter = cache.getString("subNameFilter").orEmpty()
            nameExclude = cache.getString("subNameExclude").orEmpty()
            countryFilter = cache.getString("subCountryFilter").orEmpty()
            typeExclude = cache.getStringSet("subTypeExclude").orEmpty().toList()
            updateInterval = cache.getInt("subUpdateInterval") ?: 0
            // An empty string gives null (use the global setting); "true" and "false" give an
            // explicit choice. sendHwid below follows the same rule.
            respectServerInterval = cache.getString("subRespectServerInterval")?.toBooleanStrictOrNull()
            userAgent = cache.getString("subUserAgent").orEmpty().trim()
            device = cache.getString("subDevice").orEmpty().trim()
            sendHwid = cache.getString("subSendHwid")?.toBooleanStrictOrNull()
            tlsVersion = cache.getString("subTlsVersion").orEmpty()
            httpVersion = cache.getString("subHttpVersion").orEmpty()
        }
        group.endpointJson = editedEndpointJson()
        // This is captured before the add, because the add replaces editingId with the new
        // positive id.
        val fresh = editingId <= 0
        if (fresh) editingId = GroupRepo.add(group).id else GroupRepo.update(group)
        DataStore.dirty = false
        // Rescheduling runs after every save, so interval and auto-update changes take effect.
        SubscriptionScheduler.schedule()
        // Only a newly created subscription is fetched at once; edits to an existing one wait for
        // the scheduler.
        if (fresh && group.isSubscription) SubscriptionClient.refreshGroup(editingId, true)
    }

    /** The unsaved-changes prompt: save, or leave without saving. */
    fun onSaveChosen(di: DialogInterface, i: Int) = saveAndExit()
    fun onDiscardChosen(di: DialogInterface, i: Int) = finish()

    private fun picked(key: String, result: ActivityResult) {
        // A cancelled picker changes nothing.
        if (result.resultCode != Activity.RESULT_OK) return
        // Missing result data leaves the row as it was. A result without the id extra stores -1,
        // which showProxies shows as none.
        val id = result.data?.getLongExtra(ProfileSelectActivity.EXTRA_PROFILE_ID, -1L) ?: return
        cache.putLong(key, id)
        // The label is looked up before the refresh, so the summary shows the profile's name
        // rather than its id.
        proxyLabel(id)?.let { proxyLabels[id] = it }
        (supportFragmentManager.findFragmentById(R.id.settings) as? GroupPreferenceFragment)?.showProxies()
    }

    fun onFrontProxyPicked(result: ActivityResult) = picked("groupFrontProxyId", result)
    fun onLandingProxyPicked(result: ActivityResult) = picked("groupLandingProxyId", result)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_settings_menu, menu)
        // Delete is offered only for a group that already exists.
        menu.findItem(R.id.action_delete_group).isVisible = editingId > 0
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Up goes through the back dispatcher, so it gets the same unsaved-changes prompt as the
        // back key.
        android.R.id.home -> {
            onBackPressedDispatcher.onBackPressed()
            true
        }
        R.id.action_apply -> {
            saveAndExit()
            true
        }
        R.id.action_delete_group -> {
            // The name passed is the one currently in the editor, which may not be saved yet.
            lifecycleScope.launch { confirmRemove(cache.getString("groupName").orEmpty()) }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Checks the form; a rejected value keeps the editor open. */
    fun saveAndExit() {
        val form = form
        // A failed check leaves the editor open with the form's errors showing.
        if (form != null && !form.validateAll()) return
        lifecycleScope.launch {
            // The result is set only after the IO work returns, and it carries editingId, which
            // for a new group is its newly assigned id.
            withContext(Dispatchers.IO) { saveOnClose() }
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_ID, editingId))
            finish()
        }
    }

    class GroupPreferenceFragment : PreferenceFragmentCompat() {

        /**
         * This works only while the fragment is attached to a GroupSettingsActivity; any other
         * host throws on the cast.
         */
        private val activity get() = requireActivity() as GroupSettingsActivity
        private var endpointLists: IpListMenu? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The data store is set before the rows are inflated, so every row reads and writes
            // the editor's cache rather than the default shared preferences.
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            addPreferencesFromResource(R.xml.group_preferences)
            findPreference<MultiSelectListPreference>("subTypeExclude")!!.apply {
                // Labels and ids come from the same PROTOCOLS list in the same order, so each
                // entry lines up with its value.
                entries = SubscriptionNameFilter.PROTOCOLS.map { getString(it.label) }.toTypedArray()
                entryValues = SubscriptionNameFilter.PROTOCOLS.map { it.id }.toTypedArray()
            }
            // Both proxy rows share one listener; click handling ignores classId and opens the
            // picker for whichever row was tapped.
            for (key in listOf("groupFrontProxyId", "groupLandingProxyId")) {
                findPreference<Preference>(key)!!.onPreferenceClickListener = GroupPreferenceListener(this, 0)
            }
            // The summaries are filled at once from the ids that loading left in the cache.
            showProxies()
            val activity = activity
            // Request identity and interval: empty rows fall back to the global defaults shown in their summaries.
            findPreference<EditTextPreference>("subUserAgent")!!.apply {
                setOnBindEditTextListener(GlobalDefaultPreferenceListener(activity.defaultUserAgent, 0))
                summaryProvider = GroupPreferenceListener(this@GroupPreferenceFragment, 1)
            }
            findPreference<EditTextPreference>("subDevice")!!.apply {
                setOnBindEditTextListener(GlobalDefaultPreferenceListener(activity.defaultDevice, 1))
                summaryProvider = GroupPreferenceListener(this@GroupPreferenceFragment, 1)
            }
            findPreference<SimpleMenuPreference>("subSendHwid")!!.summaryProvider =
                GlobalDefaultPreferenceListener(getString(if (activity.globalSendHwid) R.string.grp_on else R.string.grp_off), 0)
            findPreference<SimpleMenuPreference>("subTlsVersion")!!.summaryProvider =
                GlobalDefaultPreferenceListener(activity.defaultTlsVersion, 0)
            findPreference<SimpleMenuPreference>("subHttpVersion")!!.summaryProvider =
                GlobalDefaultPreferenceListener(activity.defaultHttpVersion, 0)
            // classId 0 makes provideSummary call summaryMenu, which adds the server's requested
            // interval.
            findPreference<SimpleMenuPreference>("subRespectServerInterval")!!.summaryProvider =
                GroupPreferenceListener(this, 0)
            // classId 2 falls to the else branches: the interval field binding and summaryEdit.
            findPreference<EditTextPreference>("subUpdateInterval")!!.apply {
                setOnBindEditTextListener(GroupPreferenceListener(this@GroupPreferenceFragment, 2))
                summaryProvider = GroupPreferenceListener(this@GroupPreferenceFragment, 2)
            }
            // Endpoint source: none, a fixed address or an IP list.
            findPreference<EditTextPreference>("groupEndpointAddress")!!.apply {
                // classId 1 binds the single-line URI field; its summary goes to summaryEdit,
                // which returns this key's text unchanged.
                setOnBindEditTextListener(GroupPreferenceListener(this@GroupPreferenceFragment, 1))
                summaryProvider = GroupPreferenceListener(this@GroupPreferenceFragment, 1)
            }
            val lists = IpListMenu(findPreference("groupEndpointList")!!, false).also { endpointLists = it }
            lists.load(this)
            findPreference<SimpleMenuPreference>("groupEndpointMode")!!.apply {
                summaryProvider = Preference.SummaryProvider<SimpleMenuPreference> { it.entry ?: "" }
                // Returning false from a change listener rejects the new value, so the mode stays
                // as it was when no IP list can be chosen.
                setOnPreferenceChangeListener { _, value ->
                    // An IP list with none to choose from is refused.
                    val ok = value != "list" || lists.selectFirstIfUnset()
                    if (ok) showEndpoint(value as String)
                    ok
                }
            }
            // The initial mode decides which row is visible; an empty mode hides both the address
            // and the list rows.
            showEndpoint(preferenceManager.preferenceDataStore!!.getString("groupEndpointMode", "").orEmpty())
            activity.form = ValidationForm(this).also { form ->
                val urlError = SubscriptionUrlErrorFunction(this)
                // The link is checked only while the type row reads "1", so a plain group with
                // leftover link text still saves.
                form.bind("subscriptionLink") { urlError(it).orEmpty() }
                    .onlyIf { preferenceManager.preferenceDataStore!!.getString("groupType", "0") == "1" }
                val interval = GroupFieldErrorFunction(this, 0)
                form.bind("subUpdateInterval") { interval(it) as String }
                val header = GroupFieldErrorFunction(this, 1)
                form.bind("subUserAgent") { header(it) as String }
                form.bind("subDevice") { header(it) as String }
                // The address is checked only in address mode, so a hidden address row never
                // blocks saving.
                form.bind("groupEndpointAddress") { Validation.host(it) }
                    .onlyIf { preferenceManager.preferenceDataStore!!.getString("groupEndpointMode", "") == "address" }
                form.addIssueSource(AdvancedIssuesFunction(this))
                // start runs after every bind and issue source has been added.
                form.start()
            }
        }

        /** Shows the address row or the list row that endpoint [mode] uses. */
        fun showEndpoint(mode: String) {
            // Any mode other than "address" or "list" hides both rows.
            findPreference<Preference>("groupEndpointAddress")?.isVisible = mode == "address"
            findPreference<Preference>("groupEndpointList")?.isVisible = mode == "list"
        }

        fun showProxies() {
            for (key in listOf("groupFrontProxyId", "groupLandingProxyId")) {
                // Ids of 0 or less, including the -1 for an unset row, are shown as none.
                val id = activity.proxyId(key)
                findPreference<Preference>(key)?.summary =
                    if (id > 0) activity.proxyLabels[id] ?: id.toString() else getString(R.string.grp_none)
            }
        }

        /** The filters' pattern errors. */
        fun advancedIssues(): List<FormIssue> {
            val store = preferenceManager.preferenceDataStore!!
            return listOf("subNameFilter", "subNameExclude").mapNotNull { key ->
                val error = SubscriptionNameFilter.error(store.getString(key, "").orEmpty()) ?: return@mapNotNull null
                // The issue is labeled with the row's title, or with its key if the row cannot be
                // found.
                FormIssue(Severity.Error, findPreference<Preference>(key)?.title?.toString() ?: key, error, key)
            }
        }

        /** Null for an http(s) link with a host, else the reason. */
        fun subscriptionUrlError(s: String): String? {
            // The text is trimmed before parsing, so surrounding spaces do not fail the check.
            val uri = android.net.Uri.parse(s.trim())
            val ok = (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
            return if (ok) null else getString(R.string.grp_bad_link)
        }

        companion object {
            /**
             * An empty global value shows the plain default label; otherwise the label includes
             * that value.
             */
            private fun defaulted(context: Context, value: String) =
                if (value.isEmpty()) context.getString(R.string.grp_default) else context.getString(R.string.grp_default_value, value)

            /** The user agent's field shows the global one as its hint. */
            fun bindUserAgentField(value: String, text: EditText) {
                text.hint = value
            }

            /** The device name's field: one line, the global name as its hint. */
            fun bindDeviceField(value: String, text: EditText) {
                text.isSingleLine = true
                text.hint = value
            }

            /** The interval field takes whole minutes. */
            fun bindIntervalField(fragment: GroupPreferenceFragment, text: EditText) {
                text.inputType = InputType.TYPE_CLASS_NUMBER
            }

            /** The endpoint address field takes one host. */
            fun bindEndpointAddressField(fragment: GroupPreferenceFragment, text: EditText) {
                text.isSingleLine = true
                text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            }

            /** A menu's choice, or the global [value] while it is left at the default. */
            fun summaryMenuValue(value: String, preference: SimpleMenuPreference): CharSequence =
                if (preference.value.isNullOrEmpty()) defaulted(preference.context, value) else preference.entry ?: ""

            /** Following the server's interval: the choice (or the global switch) and the interval the server asked for. */
            fun summaryMenu(fragment: GroupPreferenceFragment, preference: SimpleMenuPreference): CharSequence {
                // The global on/off label is what summaryMenuValue shows while the menu is left at
                // its default.
                val activity = fragment.activity
                val global = fragment.getString(if (activity.globalRespectServerInterval) R.string.grp_on else R.string.grp_off)
                val choice = summaryMenuValue(global, preference)
                // With no positive server interval known, only the choice is shown; with 12, for
                // example, the formatted text also carries 12 hours.
                if (activity.serverIntervalHours <= 0) return choice
                return fragment.getString(R.string.grp_server_interval, choice, activity.serverIntervalHours)
            }

            /** A text row's value, or the default it falls back to while empty. */
            fun summaryEdit(fragment: GroupPreferenceFragment, preference: EditTextPreference): CharSequence {
                val activity = fragment.activity
                val text = preference.text.orEmpty().trim()
                return when (preference.key) {
                    "subUpdateInterval" -> {
                        // Empty or non-numeric text counts as 0, the same as an explicit 0.
                        val minutes = text.toIntOrNull() ?: 0
                        if (minutes > 0) fragment.getString(R.string.grp_minutes, minutes)
                        else if (activity.globalAutoUpdate >= SubscriptionScheduler.MIN_INTERVAL_MINUTES) {
                            defaulted(fragment.requireContext(), fragment.getString(R.string.grp_minutes, activity.globalAutoUpdate))
                        } else defaulted(fragment.requireContext(), fragment.getString(R.string.grp_off))
                    }
                    "subUserAgent" -> text.ifEmpty { defaulted(fragment.requireContext(), activity.defaultUserAgent) }
                    "subDevice" -> text.ifEmpty { defaulted(fragment.requireContext(), activity.defaultDevice) }
                    else -> text
                }
            }

            /** The front and landing proxy rows open the profile picker. */
            fun clickPreference(fragment: GroupPreferenceFragment, preference: Preference): Boolean {
                val activity = fragment.activity
                // Any key other than the front proxy's opens the landing proxy launcher.
                val launcher = if (preference.key == "groupFrontProxyId") activity.pickFront else activity.pickLanding
                // The row's current id is passed to the picker.
                activity.lifecycleScope.launch { activity.pickProfile(launcher, activity.proxyId(preference.key)) }
                return true
            }

            /** The update interval: whole minutes, 0 or empty for the default. */
            fun updateIntervalError(fragment: GroupPreferenceFragment, value: String): Any? =
                Validation.int(value, 0L, Int.MAX_VALUE.toLong())

            /** A request header value (user agent, device name). */
            fun headerValueError(fragment: GroupPreferenceFragment, value: String): Any? = SettingChecks.headerValue(value)
        }
    }

    companion object {
        /**
         * Intent extra keys: EXTRA_ID carries the group id both in the start intent and in the
         * result; EXTRA_LINK carries a prefilled subscription link.
         */
        const val EXTRA_ID = "id"
        const val EXTRA_LINK = "link"
    }
}

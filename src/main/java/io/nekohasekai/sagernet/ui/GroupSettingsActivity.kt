package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.group.SubscriptionClient
import io.nekohasekai.sagernet.group.SubscriptionNameFilter
import io.nekohasekai.sagernet.group.SubscriptionScheduler
import io.nekohasekai.sagernet.validation.Severity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits a group or a subscription ([EXTRA_ID]; none = a new group). A link passed in
 * ([EXTRA_LINK]) starts a new subscription with it.
 */
class GroupSettingsActivity : ThemedActivity(R.layout.layout_config_settings) {

    var editingId = 0L
    var unknownTypes: List<String> = emptyList()
    var loadedFront = -1L
    var loadedLanding = -1L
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
    val proxyLabels = HashMap<Long, String>()
    var routeNames: Map<Long, String> = emptyMap()
    var form: ValidationForm? = null

    private val cache get() = DataStore.profileCacheStore
    private val pickFront = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), GroupSettingsResultCallback(this, 0),
    )
    private val pickLanding = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), GroupSettingsResultCallback(this, 1),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editingId = intent.getLongExtra(EXTRA_ID, 0L)
        val link = intent.getStringExtra(EXTRA_LINK)
        lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) {
                loadFound(savedInstanceState == null, link).also { found ->
                    // The prefilled type and link are set in the settings store; the editor reads the cache.
                    if (found && DataStore.dirty) {
                        cache.putString("groupType", DataStore.groupType.toString())
                        cache.putString("subscriptionLink", DataStore.subscriptionLink)
                    }
                }
            }
            if (!found) {
                finish()
                return@launch
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, GroupPreferenceFragment())
                .commitNow()
        }
    }

    fun loadRouteChoices(group: ProxyGroup) {
        routeNames = RouteManager.all().associate { it.id to it.name }
    }

    /** Copies [group] into the editor's cache. */
    fun writeToCache(group: ProxyGroup) {
        cache.putString("groupName", group.name)
        cache.putString("groupType", if (group.isSubscription) "1" else "0")
        cache.putString("subscriptionLink", group.url)
        cache.putLong("groupFrontProxyId", group.frontProxyId)
        cache.putLong("groupLandingProxyId", group.landingProxyId)
        cache.putString("subNameFilter", group.subOptions.nameFilter)
        cache.putString("subNameExclude", group.subOptions.nameExclude)
        cache.putString("subCountryFilter", group.subOptions.countryFilter)
        cache.putStringSet("subTypeExclude", group.subOptions.typeExclude.toSet())
        cache.putBoolean("groupAutoUpdate", !group.skipAutoUpdate)
        cache.putString("subUpdateInterval", group.subOptions.updateInterval.toString())
    }

    fun proxyId(key: String): Long = cache.getLong(key) ?: -1L

    fun proxyLabel(id: Long): String? = ProfileManager.getProfile(id)?.displayName()

    /** Stores the edited group; a new subscription is fetched at once. */
    suspend fun save() {
        val group = if (editingId > 0) GroupRepo.get(editingId) ?: return else ProxyGroup()
        group.name = cache.getString("groupName").orEmpty()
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
        }
        val fresh = editingId <= 0
        if (fresh) editingId = GroupRepo.add(group).id else GroupRepo.update(group)
        DataStore.dirty = false
        SubscriptionScheduler.schedule()
        if (fresh && group.isSubscription) SubscriptionClient.refreshGroup(editingId, true)
    }

    fun onDialogClick0(di: DialogInterface, i: Int) = Unit
    fun onDialogClick1(di: DialogInterface, i: Int) = Unit

    private fun picked(key: String, result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) return
        val id = result.data?.getLongExtra(ProfileSelectActivity.EXTRA_PROFILE_ID, -1L) ?: return
        cache.putLong(key, id)
        proxyLabel(id)?.let { proxyLabels[id] = it }
        (supportFragmentManager.findFragmentById(R.id.settings) as? GroupPreferenceFragment)?.showProxies()
    }

    fun onResult0(result: ActivityResult) = picked("groupFrontProxyId", result)
    fun onResult1(result: ActivityResult) = picked("groupLandingProxyId", result)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_settings_menu, menu)
        menu.findItem(R.id.action_delete_group).isVisible = editingId > 0
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_apply -> {
            saveAndExit()
            true
        }
        R.id.action_delete_group -> {
            lifecycleScope.launch { confirmRemove(cache.getString("groupName").orEmpty()) }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Checks the form; a rejected value keeps the editor open. */
    fun saveAndExit() {
        val form = form
        if (form != null && !form.validateAll()) return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { saveOnClose() }
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_ID, editingId))
            finish()
        }
    }

    class GroupPreferenceFragment : PreferenceFragmentCompat() {

        private val activity get() = requireActivity() as GroupSettingsActivity

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            addPreferencesFromResource(R.xml.group_preferences)
            findPreference<MultiSelectListPreference>("subTypeExclude")!!.apply {
                entries = SubscriptionNameFilter.PROTOCOLS.map { getString(it.label) }.toTypedArray()
                entryValues = SubscriptionNameFilter.PROTOCOLS.map { it.id }.toTypedArray()
            }
            for ((key, launcher) in listOf(
                "groupFrontProxyId" to activity.pickFront,
                "groupLandingProxyId" to activity.pickLanding,
            )) {
                findPreference<Preference>(key)!!.setOnPreferenceClickListener {
                    activity.lifecycleScope.launch { activity.pickProfile(launcher, activity.proxyId(key)) }
                    true
                }
            }
            showProxies()
            activity.form = ValidationForm(this).also { form ->
                val urlError = SubscriptionUrlErrorFunction(this)
                form.bind("subscriptionLink") { urlError(it).orEmpty() }
                    .onlyIf { preferenceManager.preferenceDataStore!!.getString("groupType", "0") == "1" }
                form.addIssueSource(AdvancedIssuesFunction(this))
                form.start()
            }
        }

        fun showProxies() {
            for (key in listOf("groupFrontProxyId", "groupLandingProxyId")) {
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
                FormIssue(Severity.Error, findPreference<Preference>(key)?.title?.toString() ?: key, error, key)
            }
        }

        /** Null for an http(s) link with a host, else the reason. */
        fun subscriptionUrlError(s: String): String? {
            val uri = android.net.Uri.parse(s.trim())
            val ok = (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
            return if (ok) null else getString(R.string.grp_bad_link)
        }
    }

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_LINK = "link"
    }
}

/*
 * Maps a profile's type to its editor activity and runs the lifecycle shared by the editors. On a
 * fresh start the profile is loaded on the IO dispatcher. Its model is then written into the
 * profile cache store through the bindings, the JSON text fields and the subclass hooks. Only
 * after that is the preference fragment attached, so its rows read filled values. Cache writes
 * mark DataStore.dirty through a listener. Saving validates the form, rebuilds the model from the
 * cache on top of the loaded profile, and stores it.
 */
package io.nekohasekai.sagernet.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.ui.ThemedActivity
import io.nekohasekai.sagernet.ui.ValidationForm
import io.nekohasekai.sagernet.ui.json.ProfileJson
import io.nekohasekai.sagernet.validation.Issue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.proxy.PreferenceBindingManager

/**
 * Opens the editor for [entity]'s type. A type without an editor gives null.
 */
fun profileSettingsIntent(entity: ProxyEntity, ctx: Context, isSubscription: Boolean): Intent? {
    val editor = when (entity.type) {
        "direct" -> DirectSettingsActivity::class.java
        "shadowsocks" -> ShadowsocksSettingsActivity::class.java
        "shadowtls" -> ShadowTLSSettingsActivity::class.java
        "dnstt" -> DnsttSettingsActivity::class.java
        "masterdns" -> MasterDnsSettingsActivity::class.java
        "xrayvless" -> XrayVlessSettingsActivity::class.java
        else -> return null
    }
    // The id is read back in onCreate with 0 as the fallback when the extra is absent.
    return Intent(ctx, editor)
        .putExtra(ProfileSettingsActivity.EXTRA_PROFILE_ID, entity.id)
        .putExtra(ProfileSettingsActivity.EXTRA_IS_SUBSCRIPTION, isSubscription)
}

/**
 * The profile editors' base: the model of type [T] is copied into the profile cache store, edited
 * there by a preference screen, then read back, checked and written to the profile.
 */
abstract class ProfileSettingsActivity<T : Outbound> : ThemedActivity(R.layout.layout_config_settings) {

    companion object {
        const val EXTRA_PROFILE_ID = "id"
        const val EXTRA_IS_SUBSCRIPTION = "sub"
        /**
         * The cache key ignored by the change handler, so writing it does not mark the editor
         * dirty.
         */
        const val KEY_DIRTY = "profileDirty"
    }

    /**
     * Used by init to fill the cache and by readBean to read the bound fields back.
     */
    val pbm = PreferenceBindingManager()

    /** The profile being edited, once loaded. */
    var proxyEntity: ProxyEntity? = null
        private set

    var form: ValidationForm? = null
        private set

    abstract val preferencesResource: Int

    abstract fun createEntity(): T

    /** Fills the cache from [bean]; editors that rewrite cached values do it after this. */
    open fun init(bean: T) {
        pbm.writeToCacheAll(bean)
    }

    open fun onPreferencesCreated(root: PreferenceFragmentCompat) {}

    open fun bindValidation(form: ValidationForm) {}

    /** The row that shows a model issue on [key], when the field name is not the row's key. */
    open fun issueKey(key: String): String? = null

    /** Reads what the bindings do not cover from the cache into [bean]. */
    open fun readUnboundFromCache(bean: T) {}

    /** Writes what the bindings do not cover from [bean] into the cache. */
    open fun writeUnboundToCache(bean: T) {}

    open fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String?) {
        // Every cache write except KEY_DIRTY marks unsaved changes. The writes made during the
        // initial load are cleared by the dirty = false that follows them in onCreate.
        if (key != KEY_DIRTY) DataStore.dirty = true
    }

    /**
     * Forwards the store's callbacks to the overridable method. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private val cacheListener = object : OnPreferenceDataStoreChangeListener {
        override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
            this@ProfileSettingsActivity.onPreferenceDataStoreChanged(store, key)
        }
    }

    private class JsonText<T>(val key: String, val get: (T) -> JsonObject, val set: (T, JsonObject) -> Unit)

    /**
     * Each entry is written to the cache as indented text after init and parsed back in readBean.
     * An entry added after the initial load gets no text written for it.
     */
    private val jsonTexts = ArrayList<JsonText<T>>()

    /** Binds a JSON object of the model to [key], edited as indented text. */
    fun jsonObjectText(key: String, get: (T) -> JsonObject, set: (T, JsonObject) -> Unit) {
        jsonTexts.add(JsonText(key, get, set))
    }

    /** The model as it stands in the cache, on top of the loaded one. */
    fun readBean(): T {
        // Starting from the loaded profile keeps fields that no binding, JSON entry or hook
        // touches. The cache then overrides whatever it holds.
        val bean = createEntity()
        proxyEntity?.let { bean.parseFromJson(it.outbound.exportToJson()) }
        pbm.fromCacheAll(bean)
        val store = DataStore.profileCacheStore
        for (text in jsonTexts) {
            val raw = store.getString(text.key).orEmpty()
            // Blank text, or text that parseObjectOrNull rejects, becomes an empty object rather
            // than an error. So a JSON field left as "{oops" is saved as {}.
            text.set(bean, if (raw.isBlank()) JsonObject() else JsonInput.parseObjectOrNull(raw) ?: JsonObject())
        }
        readUnboundFromCache(bean)
        return bean
    }

    private fun modelIssues(): List<Issue> {
        val issues = ArrayList<Issue>()
        // Validation runs on a freshly read model, so each call reflects the current cache
        // contents.
        readBean().validate(issues, SettingsMapper.buildContext())
        return issues
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // Registered before the load, so the cache writes in init and the hooks set dirty, which
        // is then cleared.
        DataStore.profileCacheStore.registerChangeListener(cacheListener)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With nothing changed, back closes the editor at once. Otherwise a dialog offers
                // save, discard, or a neutral button that only closes the dialog.
                if (!DataStore.dirty) return finish()
                MaterialAlertDialogBuilder(this@ProfileSettingsActivity)
                    .setTitle(R.string.unsaved_changes_prompt)
                    .setPositiveButton(R.string.yes) { _, _ -> saveAndExit() }
                    .setNegativeButton(R.string.no) { _, _ -> finish() }
                    .setNeutralButton(android.R.string.cancel, null)
                    .show()
            }
        })
        val id = intent.getLongExtra(EXTRA_PROFILE_ID, 0L)
        // On re-creation the cache is not refilled, so unsaved edits are kept and only proxyEntity
        // is reloaded. Until that reload finishes, saveAndExit returns without saving.
        if (savedInstanceState != null) {
            lifecycleScope.launch {
                proxyEntity = withContext(Dispatchers.IO) { ProfileManager.getProfile(id) }
            }
            return
        }
        lifecycleScope.launch {
            val entity = withContext(Dispatchers.IO) {
                ProfileManager.getProfile(id)?.also { entity ->
                    DataStore.editingId = entity.id
                    DataStore.editingGroup = entity.groupId
                    val bean = createEntity()
                    bean.parseFromJson(entity.outbound.exportToJson())
                    init(bean)
                    val store = DataStore.profileCacheStore
                    for (text in jsonTexts) store.putString(text.key, ProfileJson.text(text.get(bean)))
                    writeUnboundToCache(bean)
                    // Clears the dirty flag set by the cache writes above, so a freshly opened
                    // editor counts as unchanged.
                    DataStore.dirty = false
                }
            }
            // A profile that cannot be found closes the editor without showing a screen.
            if (entity == null) {
                finish()
                return@launch
            }
            proxyEntity = entity
            // commitNow attaches the fragment synchronously, after the cache has been filled, so
            // its rows bind to the loaded values.
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, MyPreferenceFragmentCompat())
                .commitNow()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_config_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_apply -> {
            saveAndExit()
            true
        }

        android.R.id.home -> {
            onBackPressedDispatcher.onBackPressed()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    /** Checks the form; a rejected value keeps the editor open and nothing is written. */
    fun saveAndExit() {
        val entity = proxyEntity ?: return
        val form = form
        // A form that fails validation stops the save here. While no form exists yet, saving goes
        // ahead without that check.
        if (form != null && !form.validateAll()) return
        lifecycleScope.launch {
            // Reading, storing and persisting run on the IO dispatcher. Any exception is logged
            // and shown in a snackbar, and the editor stays open.
            val restartNeeded = try {
                withContext(Dispatchers.IO) {
                    val bean = readBean()
                    entity.putOutbound(bean)
                    ProfileManager.updateProfile(entity)
                    DataStore.dirty = false
                    // Editing the selected profile asks the list to offer a reload of the service.
                    DataStore.selectedProxy == entity.id
                }
            } catch (e: Exception) {
                Logs.w(e)
                snackbar(e.readableMessage).show()
                return@launch
            }
            // restartNeeded is true only when the edited profile is the selected one.
            setResult(Activity.RESULT_OK, Intent().putExtra("restartNeeded", restartNeeded))
            finish()
        }
    }

    override fun onDestroy() {
        DataStore.profileCacheStore.unregisterChangeListener(cacheListener)
        super.onDestroy()
    }

    class MyPreferenceFragmentCompat : PreferenceFragmentCompat() {

        /**
         * The unchecked cast lets the fragment call the activity's hooks without knowing T.
         */
        @Suppress("UNCHECKED_CAST")
        private val activity get() = requireActivity() as ProfileSettingsActivity<Outbound>

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The data store is set before inflating, so the rows read and write the profile
            // cache.
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            val activity = activity
            // A failure while inflating or in onPreferencesCreated is logged. The form is still
            // built over whatever rows exist.
            try {
                addPreferencesFromResource(activity.preferencesResource)
                activity.onPreferencesCreated(this)
            } catch (e: Exception) {
                Logs.w(e)
            }
            activity.form = ValidationForm(this).also { form ->
                activity.bindValidation(form)
                // Model issues are recomputed through modelIssues and mapped to rows by issueKey.
                form.addModelIssues({ activity.modelIssues() }, activity::issueKey)
                form.start()
            }
        }
    }
}

/** The editors built on [PreferenceBindingManager] bindings. */
abstract class BindingSettingsActivity<T : Outbound> : ProfileSettingsActivity<T>()

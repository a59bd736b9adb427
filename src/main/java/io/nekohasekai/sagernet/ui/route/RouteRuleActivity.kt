/*
 * Runs the screen that edits one route rule. The opened rule is held in the activity, and its
 * editable values sit in the profile cache store, which RuleFragment's rows use as their data
 * store. readRule lays the cached values over a copy of the rule. Saving runs checks on the IO
 * dispatcher, then may ask about unknown rule sets and about warnings; pending holds the rule
 * between those dialogs. The flow ends in finishWithRule, which returns the rule as JSON with its
 * index. A cache change under any key except the dirty key marks the edit dirty, and that decides
 * whether leaving asks about unsaved changes.
 */
package io.nekohasekai.sagernet.ui.route

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.route.RuleSetCatalog
import io.nekohasekai.sagernet.ui.AppListActivity
import io.nekohasekai.sagernet.ui.ThemedActivity
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.widget.StringLinesPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.proxy.PreferenceBindingManager
import moe.landaro.nb4a.ui.SimpleMenuPreference

/**
 * Edits one rule of a route profile. Opened through [Contract] with the rule and its place in the
 * profile; gives back the edited rule with the same place, or nothing when left without saving.
 * The rule is edited in the profile cache store; saving reads it back and checks it with
 * [RouteRuleChecks]: a rule with an error is refused and stays open.
 */
class RouteRuleActivity : ThemedActivity(R.layout.layout_config_settings) {

    companion object {
        /** The rule as [RouteRule.toJson] text. */
        const val EXTRA_RULE = "rule"

        /** The rule's index in the profile's rules; -1 for a new rule. */
        const val EXTRA_INDEX = "index"

        /**
         * In cacheListener, changes under KEY_DIRTY never set DataStore.dirty. KEY_TLS_FRAGMENT
         * holds the fragmentMode number that readRule splits back into the two TLS flags.
         */
        private const val KEY_DIRTY = "profileDirty"
        private const val KEY_TLS_FRAGMENT = "tls_fragment"

        /**
         * Gives null when the intent, its rule extra or the JSON object is missing or can't be
         * parsed. Otherwise it returns a fresh RouteRule filled by readJson, with null as the
         * second argument.
         */
        fun ruleOf(intent: Intent?): RouteRule? {
            val text = intent?.getStringExtra(EXTRA_RULE) ?: return null
            val json = JsonInput.parseObjectOrNull(text) ?: return null
            return RouteRule().also { it.readJson(json, null) }
        }

        /** The two TLS fragment flags as one menu value: 1 fragment, 2 record fragment, 3 both. */
        @JvmStatic
        fun fragmentMode(fragment: Boolean, record: Boolean): Int =
            (if (fragment) 1 else 0) or (if (record) 2 else 0)

        /**
         * When nothing is dirty, back just finishes, because return activity.finish() returns
         * before any dialog is built. Otherwise a dialog asks about unsaved changes, and its
         * neutral button only dismisses it, so the screen stays open.
         */
        @JvmStatic
        fun handleBackPressed(activity: RouteRuleActivity, callback: OnBackPressedCallback) {
            if (!DataStore.dirty) return activity.finish()
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.unsaved_changes_prompt)
                .setPositiveButton(R.string.yes, RouteRuleActivityDialogListener(activity, 0))
                .setNegativeButton(R.string.no, RouteRuleActivityDialogListener(activity, 0))
                .setNeutralButton(android.R.string.cancel, null)
                .show()
        }

        @JvmStatic
        fun onBackPressedDialogClick(activity: RouteRuleActivity, dialog: DialogInterface?, which: Int) {
            // Yes runs the full save, which can still refuse the rule and stay open. No finishes
            // without setting a result, so the caller's parseResult gives null. Other buttons do
            // nothing.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> activity.save()
                DialogInterface.BUTTON_NEGATIVE -> activity.finish()
            }
        }

        /** The warnings dialog: saving anyway hands the pending rule back. */
        @JvmStatic
        fun saveDialogClick(activity: RouteRuleActivity, dialog: DialogInterface?, which: Int) {
            // Does nothing while no rule is pending. Only the positive button finishes with the
            // rule.
            val rule = activity.pending ?: return
            if (which == DialogInterface.BUTTON_POSITIVE) activity.finishWithRule(rule)
        }

        /** The unknown rule sets dialog: [items] are the names, [checked] the ones kept. */
        @JvmStatic
        fun checkDnsDialogClick(
            activity: RouteRuleActivity,
            items: List<*>,
            checked: BooleanArray,
            dialog: DialogInterface?,
            which: Int,
        ) {
            val rule = activity.pending ?: return
            if (which != DialogInterface.BUTTON_POSITIVE) return
            // Unticked names are dropped. Rule-set lines are compared after trimming, so a line "
            // a " is removed when "a" is unticked.
            val dropped = items.filterIndexed { i, _ -> !checked[i] }.map { it.toString() }.toSet()
            rule.rule_set = rule.rule_set.filter { it.trim() !in dropped }.toMutableList()
            // The rule moves on to the warnings step with only the kept sets.
            activity.confirmWarnings(rule)
        }

        /** Picked apps replace the rule's apps. */
        @JvmStatic
        fun pickAppResult(activity: RouteRuleActivity, result: List<*>) {
            // Nothing happens while the fragment is not attached.
            val fragment = activity.fragment ?: return
            RouteRuleActivityRuleFragmentValueFunction(fragment, 0).invoke(result.joinToString("\n"))
        }

        /** Imported apps are added to the rule's apps. */
        @JvmStatic
        fun importAppResult(activity: RouteRuleActivity, result: List<*>) {
            val fragment = activity.fragment ?: return
            // The cached apps come first, then the imported ones, with duplicates dropped and the
            // first kept. For example, cached a,b plus imported b,c gives a,b,c.
            val apps = (activity.cachedLines("package_name") + result.map { it.toString() }).distinct()
            RouteRuleActivityRuleFragmentValueFunction(fragment, 0).invoke(apps.joinToString("\n"))
        }
    }

    /** A rule and its index in the profile's rules (-1: a new rule). */
    class Edit(val index: Int, val rule: RouteRule)

    /** Input: the rule to edit; output: the edited rule, or null when nothing was saved. */
    class Contract : ActivityResultContract<Edit, Edit?>() {
        /**
         * The rule travels as compact JSON, and ruleOf reads it back in onCreate.
         */
        override fun createIntent(context: Context, input: Edit) =
            Intent(context, RouteRuleActivity::class.java)
                .putExtra(EXTRA_INDEX, input.index)
                .putExtra(EXTRA_RULE, input.rule.toJson().toCompact())

        /**
         * Any result other than RESULT_OK, or a result with no readable rule, gives null. The !!
         * holds because ruleOf already gave null for a null intent. A missing index reads as -1.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Edit? {
            if (resultCode != Activity.RESULT_OK) return null
            val rule = ruleOf(intent) ?: return null
            return Edit(intent!!.getIntExtra(EXTRA_INDEX, -1), rule)
        }
    }

    /**
     * Binds rule fields to cache keys by type: the listed text fields, one int field, the listed
     * switches, and every list key of RouteRule as text.
     */
    val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "action", "reject_method", "override_address", "override_port", "strategy",
            "tls_fragment_fallback_delay", "network", "protocol", "ip_version",
        ).forEach { text(it) }
        int("outbound_id")
        listOf(
            "no_drop", "sniff_override_dest", "ip_is_private", "source_ip_is_private",
            "network_is_expensive", "invert",
        ).forEach { bool(it) }
        // The list keys come from the lists map of an empty RouteRule, so the bound list fields
        // follow that map's keys.
        RouteRule().lists().keys.forEach { text(it) }
    }

    /**
     * The rule as opened. readRule copies it and lays the bound cached values over the copy, so
     * this field itself is not changed by editing.
     */
    var rule = RouteRule()
    /**
     * Outbound id and name pairs for the outbound menu. They are listed after the three built-in
     * entries.
     */
    var servers: List<Pair<Long, String>> = emptyList()
    /**
     * Starts empty. While it has no entries, the list checks receive a null catalog.
     */
    var catalog = RuleSetCatalog(emptyList())

    /** The rule being saved while a dialog about it is open. */
    var pending: RouteRule? = null
        /**
         * Set only by save and confirmWarnings. The dialog handlers read it and do nothing while
         * it is null.
         */
        private set

    /**
     * Null until onCreate commits the fragment after the load, or when the settings container
     * holds another type. Callers skip their work in that case.
     */
    val fragment get() = supportFragmentManager.findFragmentById(R.id.settings) as? RuleFragment

    /**
     * Each launcher ignores a cancelled pick, which arrives as a null result. pickApps and
     * importApps use the same contract and differ only in the kind number given to the callback.
     */
    val pickApps = registerForActivityResult(AppListActivity.Contract()) {
        if (it != null) RouteRuleActivityResultCallback(this, 0).onActivityResult(it)
    }
    val importApps = registerForActivityResult(AppListActivity.Contract()) {
        if (it != null) RouteRuleActivityResultCallback(this, 1).onActivityResult(it)
    }
    /**
     * Picked rule sets are joined one per line, and are handed on only when both a result and the
     * fragment exist.
     */
    val pickRuleSets = registerForActivityResult(RuleSetPickerActivity.Contract()) {
        val fragment = fragment
        if (it != null && fragment != null) {
            RouteRuleActivityRuleFragmentStringFunction(fragment, "rule_set", 1).invoke(it.joinToString("\n"))
        }
    }

    private val cacheListener = object : OnPreferenceDataStoreChangeListener {
        override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
            // Every key except KEY_DIRTY marks the edit dirty. The listener is registered in
            // onCreate and removed in onDestroy.
            if (key != KEY_DIRTY) DataStore.dirty = true
        }
    }

    /**
     * Returns the trimmed, non-blank lines cached under key. A missing value gives an empty list.
     */
    fun cachedLines(key: String): List<String> =
        DataStore.profileCacheStore.getString(key).orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        setTitle(R.string.route_rule_title)
        // A missing or unreadable rule extra opens an empty rule.
        rule = ruleOf(intent) ?: RouteRule()
        onBackPressedDispatcher.addCallback(this) { RouteRuleActivityFunction(0, this@RouteRuleActivity).invoke(this) }
        DataStore.profileCacheStore.registerChangeListener(cacheListener)
        // A restored instance already has its fragment back from the saved state. So only a fresh
        // start creates one, and a restored one only rebinds the outbound menu.
        val fresh = savedInstanceState == null
        lifecycleScope.launch {
            // The load task runs on the IO dispatcher and finishes before the fragment is created
            // or rebound, because withContext suspends until it returns.
            withContext(Dispatchers.IO) { RouteRuleActivityLoadTask(this@RouteRuleActivity, fresh)(this) }
            if (fresh) {
                // commitNow makes the fragment findable at once, so the fragment getter sees it
                // right after this line.
                supportFragmentManager.beginTransaction().replace(R.id.settings, RuleFragment()).commitNow()
            } else {
                fragment?.bindOutbounds()
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before super so a closed screen no longer marks cache changes as dirty.
        DataStore.profileCacheStore.unregisterChangeListener(cacheListener)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_config_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_apply -> {
            // The apply item runs the same save flow as saving from the back prompt.
            save()
            true
        }

        android.R.id.home -> {
            // Home goes through the back dispatcher, so the unsaved-changes prompt applies here
            // too.
            onBackPressedDispatcher.onBackPressed()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    /** The rule as it stands in the cache. */
    fun readRule(): RouteRule {
        // Works on a copy, so the opened rule stays as it was until a save returns.
        val edited = rule.copy()
        pbm.fromCacheAll(edited)
        // A missing or non-numeric mode reads as 0. Bit 1 sets tls_fragment and bit 2 sets
        // tls_record_fragment: 3 sets both, 2 sets only the record flag, and 0 clears both.
        val mode = DataStore.profileCacheStore.getString(KEY_TLS_FRAGMENT)?.toIntOrNull() ?: 0
        edited.tls_fragment = mode and 1 != 0
        edited.tls_record_fragment = mode and 2 != 0
        return edited
    }

    /**
     * Refuses a rule with errors (their messages shown); asks about rule sets missing from the
     * catalog, then about warnings; else hands the rule back.
     */
    fun save() {
        // The rule is read from the cache before launching, so edits made while the checks run do
        // not change what this save checks.
        val edited = readRule()
        lifecycleScope.launch {
            val problems = withContext(Dispatchers.IO) { RouteRuleChecks.problems(this@RouteRuleActivity, edited) }
            // Any problem stops the save. The dialog only lists the messages, and the rule stays
            // open with pending left as it was.
            if (problems.isNotEmpty()) {
                MaterialAlertDialogBuilder(this@RouteRuleActivity)
                    .setTitle(R.string.route_rule_not_saved)
                    .setMessage(problems.joinToString("\n"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@launch
            }
            // Set before the rule-set step so the dialog handler can find this rule.
            pending = edited
            // Rule sets missing from the catalog are looked up on the IO dispatcher. If none are
            // missing, the flow goes straight to the warnings step.
            val unknown = withContext(Dispatchers.IO) { RouteRuleActivityUnknownRuleSetsTask(edited)(this) }
            if (unknown.isEmpty()) return@launch confirmWarnings(edited)
            // Every name starts ticked, so pressing OK without changes keeps every set. The
            // multi-choice listener keeps checked in step with the boxes. Cancel ends the save
            // with pending still set.
            val checked = BooleanArray(unknown.size) { true }
            MaterialAlertDialogBuilder(this@RouteRuleActivity)
                .setTitle(R.string.route_rule_unknown_rule_sets)
                .setMultiChoiceItems(unknown.toTypedArray(), checked) { _, i, on -> checked[i] = on }
                .setPositiveButton(android.R.string.ok, RouteRuleActivityConfirmListener(this@RouteRuleActivity, unknown, checked, 0))
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    fun confirmWarnings(edited: RouteRule) {
        // Also reached from the rule-set dialog, so pending is set again to the rule that may have
        // been trimmed there.
        pending = edited
        lifecycleScope.launch {
            val warnings = withContext(Dispatchers.IO) {
                RouteRuleChecks.warnings(this@RouteRuleActivity, edited, catalog)
            }
            // With no warnings the rule is handed back at once. Otherwise the dialog asks about
            // saving anyway, and No leaves the screen open.
            if (warnings.isEmpty()) return@launch finishWithRule(edited)
            MaterialAlertDialogBuilder(this@RouteRuleActivity)
                .setTitle(R.string.route_rule_warnings)
                .setMessage(warnings.joinToString("\n"))
                .setPositiveButton(R.string.yes, RouteRuleActivityDialogListener(this@RouteRuleActivity, 1))
                .setNegativeButton(R.string.no, null)
                .show()
        }
    }

    /** Hands [edited] back to the caller and closes. */
    fun finishWithRule(edited: RouteRule) {
        // Cleared first so the rule no longer counts as unsaved when the screen closes.
        DataStore.dirty = false
        // The index is copied from the opening intent, so the caller can place the rule. A new
        // rule keeps -1.
        setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(EXTRA_INDEX, intent.getIntExtra(EXTRA_INDEX, -1))
                .putExtra(EXTRA_RULE, edited.toJson().toCompact())
        )
        finish()
    }

    /**
     * Shows the rule's fields as preference rows stored in the profile cache store. visit gives
     * each row a listener whose kind follows the row's type and key.
     */
    class RuleFragment : PreferenceFragmentCompat() {

        /**
         * A row in ACTION_ROWS is visible only while its action is chosen; setupValue never hides
         * a row that is absent from the map. Lines rows missing from LINES_KIND get kind 2 in
         * visit.
         */
        companion object {
            /** The rows that only one action uses. */
            private val ACTION_ROWS = mapOf(
                "route" to listOf("outbound_id"),
                "reject" to listOf("reject_method", "no_drop"),
                "route-options" to listOf(
                    "override_address", "override_port", "sniff_override_dest", "tls_fragment",
                    "tls_fragment_fallback_delay",
                ),
                "resolve" to listOf("strategy"),
            )

            /** Summary kinds of the list rows: 3 shows the first lines, 4 the count, others all of them. */
            private val LINES_KIND = mapOf(
                "domain" to 3, "domain_suffix" to 3, "domain_keyword" to 3, "ip_cidr" to 3,
                "source_ip_cidr" to 3, "package_name" to 4, "rule_set" to 4,
            )

            /**
             * Single values are trimmed before they are handed on, so " 443 " arrives as "443".
             */
            @JvmStatic
            fun dispatchValue(callback: RouteRuleActivityRuleFragmentStringFunction, value: String): Any? =
                callback.invoke(value.trim())

            /** Hands on the text with its lines trimmed and blank lines dropped. */
            @JvmStatic
            fun dispatchLines(callback: RouteRuleActivityRuleFragmentStringFunction, value: String): Any? =
                callback.invoke(value.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n"))

            /** The apps row opens the app list with the rule's apps selected. */
            @JvmStatic
            fun stringListEditClick(fragment: RuleFragment, lines: StringLinesPreference, preference: Preference): Boolean {
                // The app list opens with the apps cached under this row's key already selected.
                fragment.owner.pickApps.launch(fragment.owner.cachedLines(lines.key))
                return true
            }

            /** The rule sets row opens the rule-set picker with the rule's sets selected. */
            @JvmStatic
            fun stringListEditAltClick(fragment: RuleFragment, lines: StringLinesPreference, preference: Preference): Boolean {
                // The picker opens with the cached rule sets of this row already selected.
                fragment.owner.pickRuleSets.launch(fragment.owner.cachedLines(lines.key))
                return true
            }

            /** The "add apps" row opens the app list; the picked apps are added to [lines]. */
            @JvmStatic
            fun reloadLinesClick(fragment: RuleFragment, lines: StringLinesPreference, preference: Preference): Boolean {
                // Opens with nothing selected, because the picks are added to the existing apps
                // rather than replacing them.
                fragment.owner.importApps.launch(emptyList())
                return true
            }

            /** Checks each line of list [key]; a line with an error refuses the whole value with its message. */
            @JvmStatic
            fun stringListEditChanged(fragment: RuleFragment, key: String, value: String): Boolean {
                // An empty catalog is passed to the checks as null.
                val catalog = fragment.owner.catalog.takeIf { it.size > 0 }
                val check = { line: String -> RouteRule.checkValue(key, line, catalog) }
                // Finds the first line whose lineError is non-empty and keeps that line together
                // with its message.
                val error = value.lines().firstNotNullOfOrNull { line ->
                    RouteRuleChecks.lineError(line, check).takeIf { it.isNotEmpty() }?.let { line to it }
                }
                if (error != null) {
                    // Checks the line again to get the issue itself. The !! relies on checkValue
                    // returning an issue for any line that lineError flagged with the same check.
                    val issue = RouteRule.checkValue(key, error.first, catalog)!!
                    fragment.owner.snackbar(RouteRuleChecks.describe(fragment.requireContext(), issue)).show()
                    // Returning false rejects the new text, so the row keeps its old value.
                    return false
                }
                // Warnings do not block the value: only the first warning line is shown, and the
                // value is accepted.
                RouteRuleChecks.firstWarningLine(value, check).takeIf { it.isNotEmpty() }?.let {
                    fragment.owner.snackbar(it).show()
                }
                return true
            }

            /** Stores [value] under [key] and shows it in the row. */
            @JvmStatic
            fun reloadItemChanged(fragment: RuleFragment, key: String, value: String) {
                // The value is written to the cache before the row is redrawn, so the redraw reads
                // the new value.
                DataStore.profileCacheStore.putString(key, value)
                fragment.findPreference<Preference>(key)?.let {
                    RouteRuleActivityRuleFragmentValueFunction(fragment, 2).invoke(it)
                }
            }

            /** Checks a single value row; the action row also shows the rows of the new action. */
            @JvmStatic
            fun setupItemChanged(fragment: RuleFragment, key: String, value: String): Boolean {
                // An empty port or address counts as unset and passes. Other keys are not checked
                // here.
                val ok = when (key) {
                    "override_port" -> value.isEmpty() || RouteRuleChecks.isPort(value)
                    "override_address" -> value.isEmpty() || RouteRuleChecks.isAddressOrCidr(value)
                    else -> true
                }
                if (!ok) {
                    // A rejected value is checked again under the port or ip_cidr rule to get a
                    // message. When there is no issue, the raw value is shown instead.
                    val issue = RouteRule.checkValue(if (key == "override_port") "port" else "ip_cidr", value)
                    val message = issue?.let { RouteRuleChecks.describe(fragment.requireContext(), it) } ?: value
                    fragment.owner.snackbar(message).show()
                    return false
                }
                // A change to the action row also updates which action rows are shown.
                if (key == "action") RouteRuleActivityRuleFragmentValueFunction(fragment, 3).invoke(value)
                return true
            }

            /** The apps picked for the rule. */
            @JvmStatic
            fun stringListEditValue(fragment: RuleFragment, value: String) {
                RouteRuleActivityRuleFragmentStringFunction(fragment, "package_name", 1).invoke(value)
            }

            /** Shows the cached value of row [value] (a key) again. */
            @JvmStatic
            fun reloadValue(fragment: RuleFragment, value: String) {
                fragment.findPreference<Preference>(value)?.let {
                    RouteRuleActivityRuleFragmentValueFunction(fragment, 2).invoke(it)
                }
            }

            @JvmStatic
            fun reloadPreference(fragment: RuleFragment, preference: Preference) {
                // Each row type reads its value back from the cache. Missing text reads as empty
                // and a missing switch as off. Other row types only get the dependency notice.
                val store = DataStore.profileCacheStore
                when (preference) {
                    is StringLinesPreference -> preference.text = store.getString(preference.key).orEmpty()
                    is SimpleMenuPreference -> preference.value = store.getString(preference.key).orEmpty()
                    is SwitchPreference -> preference.isChecked = store.getBoolean(preference.key, false)
                }
                // Passing false tells dependent rows that this row does not disable them.
                preference.notifyDependencyChange(false)
            }

            /** Shows the rows of action [value] and hides the other actions' rows. */
            @JvmStatic
            fun setupValue(fragment: RuleFragment, value: String) {
                // Each listed row is shown only when its action equals value. An action not in the
                // map, for example "hijack-dns", hides all of them.
                for ((action, keys) in ACTION_ROWS) {
                    keys.forEach { fragment.findPreference<Preference>(it)?.isVisible = action == value }
                }
            }

            @JvmStatic
            fun onPreferenceChanged(fragment: RuleFragment, preference: Preference, newValue: Any?): Boolean {
                // Non-string values, such as switch states, are accepted unchanged.
                val value = newValue as? String ?: return true
                val key = preference.key
                // Lines rows and single-value rows go through different forwarding kinds, built
                // around the row's key.
                val result = if (preference is StringLinesPreference) {
                    RouteRuleActivityRuleFragmentForwardFunction(RouteRuleActivityRuleFragmentStringFunction(fragment, key, 0), 1)
                        .invoke(value)
                } else {
                    RouteRuleActivityRuleFragmentForwardFunction(RouteRuleActivityRuleFragmentStringFunction(fragment, key, 2), 0)
                        .invoke(value)
                }
                // Only an explicit false rejects the change. Null or any other result accepts it.
                return result != false
            }

            /** A row with an issue shows the issue's message. */
            @JvmStatic
            fun onPreferenceClicked(fragment: RuleFragment, preference: Preference): Boolean {
                // Checks the whole rule as it stands in the cache, not just this row. For the
                // row's message, errors take priority over warnings.
                val issues = RouteRuleChecks.issues(fragment.owner.readRule(), fragment.owner.catalog)
                val message = RouteRuleChecks.fieldMessage(issues, preference.key, Severity.Error)
                    .ifEmpty { RouteRuleChecks.fieldMessage(issues, preference.key, Severity.Warning) }
                if (message.isNotEmpty()) fragment.owner.snackbar(message).show()
                return false
            }

            /** The outbound row: its menu entry, else the stored profile's name. */
            @JvmStatic
            fun menuSummary(fragment: RuleFragment, preference: SimpleMenuPreference): CharSequence {
                // The menu entry is used first. Without one, a value that isn't a number reads as
                // not set, and an id with no stored profile shows as missing together with the id.
                preference.entry?.let { return it }
                val id = preference.value?.toLongOrNull() ?: return fragment.getString(R.string.route_rule_not_set)
                return RouteServers.label(id) ?: fragment.getString(R.string.route_rule_outbound_missing, id)
            }

            /**
             * A missing or empty entry shows the default label.
             */
            @JvmStatic
            fun menuEntrySummary(fragment: RuleFragment, preference: SimpleMenuPreference): CharSequence =
                preference.entry?.takeIf { it.isNotEmpty() } ?: fragment.getString(R.string.route_rule_default)

            /** The row's error (or warning) message, else its lines. */
            @JvmStatic
            fun linesSummary(fragment: RuleFragment, preference: StringLinesPreference): CharSequence =
                fragment.lineIssue(preference) ?: fragment.lines(preference).joinToString(", ")
                    .ifEmpty { fragment.getString(R.string.route_rule_not_set) }

            @JvmStatic
            fun linesPreviewSummary(fragment: RuleFragment, preference: StringLinesPreference): CharSequence {
                // An error line replaces the preview.
                fragment.lineIssue(preference)?.let { return it }
                val lines = fragment.lines(preference)
                // Three lines or fewer are shown in full. With five lines, the first three are
                // shown plus a count of 2 more.
                if (lines.size <= 3) return linesSummary(fragment, preference)
                return fragment.getString(R.string.route_rule_more, lines.take(3).joinToString(", "), lines.size - 3)
            }

            @JvmStatic
            fun linesCountSummary(fragment: RuleFragment, preference: StringLinesPreference): CharSequence {
                // An error line replaces the count.
                fragment.lineIssue(preference)?.let { return it }
                val count = fragment.lines(preference).size
                if (count == 0) return fragment.getString(R.string.route_rule_not_set)
                // The plural form is chosen by count, and count is also passed as the format
                // argument.
                return fragment.resources.getQuantityString(R.plurals.route_rule_items, count, count)
            }
        }

        /**
         * Throws when the fragment is not attached, or when it is attached to another activity
         * type.
         */
        val owner get() = requireActivity() as RouteRuleActivity

        /**
         * Uses the same trimming and blank-line dropping as cachedLines, but reads the row's shown
         * text instead of the cache.
         */
        fun lines(preference: StringLinesPreference) =
            preference.text.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }

        /** The first line of [preference] with an error, as its message. */
        fun lineIssue(preference: StringLinesPreference): String? {
            // Only errors count here. Warnings appear only in the click message.
            val catalog = owner.catalog.takeIf { it.size > 0 }
            return lines(preference).firstNotNullOfOrNull { line ->
                RouteRule.checkValue(preference.key, line, catalog)?.takeIf { it.severity == Severity.Error }
            }
                ?.let { RouteRuleChecks.describe(requireContext(), it) }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before the XML is added, so the rows read and write the profile cache store
            // instead of shared preferences.
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            addPreferencesFromResource(R.xml.route_rule_preferences)
            val listener = { kind: Int -> RouteRuleActivityRuleFragmentPreferenceListener(this, kind) }
            // Only top-level rows are walked here; visit recurses into groups.
            for (i in 0 until preferenceScreen.preferenceCount) visit(preferenceScreen.getPreference(i), listener)
            // The apps row and the rule-set row get their own click listeners here, since visit
            // leaves their click listener unset. The import row, which visit skips, shares the
            // apps row.
            findPreference<StringLinesPreference>("package_name")?.let {
                it.onPreferenceClickListener = RouteRuleActivityRuleFragmentLinesClickListener(this, it, 0)
                findPreference<Preference>("package_name_import")?.onPreferenceClickListener =
                    RouteRuleActivityRuleFragmentLinesClickListener(this, it, 2)
            }
            findPreference<StringLinesPreference>("rule_set")?.let {
                it.onPreferenceClickListener = RouteRuleActivityRuleFragmentLinesClickListener(this, it, 1)
            }
            bindOutbounds()
            // With no cached action, the rows of the route action are shown.
            setupValue(this, DataStore.profileCacheStore.getString("action").orEmpty().ifEmpty { "route" })
        }

        private fun visit(preference: Preference, listener: (Int) -> RouteRuleActivityRuleFragmentPreferenceListener) {
            if (preference is androidx.preference.PreferenceGroup) {
                // A group gets no listener of its own. Only its leaf rows get one.
                for (i in 0 until preference.preferenceCount) visit(preference.getPreference(i), listener)
                return
            }
            val key = preference.key ?: return
            // The import row keeps only the click listener that onCreatePreferences sets.
            if (key == "package_name_import") return
            // The kind is the LINES_KIND value, or 2, for lines rows; 0 for the outbound menu; 1
            // for other menus; and -1 for any other row.
            val kind = when (preference) {
                is StringLinesPreference -> LINES_KIND[key] ?: 2
                is SimpleMenuPreference -> if (key == "outbound_id") 0 else 1
                else -> -1
            }
            val l = listener(kind)
            // A negative kind gets no summary provider, so those rows keep their own summary.
            if (kind >= 0) {
                preference.summaryProvider = l
            }
            // Every keyed leaf row gets the change listener, whatever its kind.
            preference.onPreferenceChangeListener = l
            if (preference !is StringLinesPreference || key !in listOf("package_name", "rule_set")) {
                preference.onPreferenceClickListener = l
            }
        }

        /** The outbound menu: proxy, direct, block, then every stored profile. */
        fun bindOutbounds() {
            // Returns quietly when the layout has no outbound row.
            val menu = findPreference<SimpleMenuPreference>("outbound_id") ?: return
            val servers = owner.servers
            val builtIn = listOf(R.string.label_outbound_proxy, R.string.label_outbound_direct, R.string.label_outbound_block)
            menu.entries = (builtIn.map { getString(it) } + servers.map { it.second }).toTypedArray()
            // The built-in ids -1, -2 and -3 line up by position with proxy, direct and block.
            // Stored profiles follow, with their ids as text.
            menu.entryValues = (listOf("-1", "-2", "-3") + servers.map { it.first.toString() }).toTypedArray()
            // The value is set after the entries so the cached id can be matched to an entry.
            menu.value = DataStore.profileCacheStore.getString("outbound_id")
        }
    }
}

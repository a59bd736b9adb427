/*
 * Edits one route profile in one RecyclerView joined by a ConcatAdapter: a header row, then either
 * the raw route text or the DNS section, a title, one row per rule and an add-rule footer. All
 * editable state lives in EditorModel, a ViewModel, so a recreated activity reuses the loaded
 * profile instead of loading it again. onCreate fills the model off the main thread through
 * loadProfileData, then calls showProfile. Edits change model.profile in place and set dirty,
 * which back navigation checks. save validates the header, copies the profile, removes empty
 * custom rules and hands the copy to saveProfile.
 */
package io.nekohasekai.sagernet.ui.route

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DnsServerHistory
import io.nekohasekai.sagernet.databinding.LayoutRouteAddRuleBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteDnsBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteProfileBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteProfileHeaderBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteRawBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteRuleItemBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteRulesTitleBinding
import io.nekohasekai.sagernet.route.RouteDns
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.route.RuleEnv
import io.nekohasekai.sagernet.route.RuleSetCatalog
import io.nekohasekai.sagernet.route.RuleType
import io.nekohasekai.sagernet.route.UrlText
import io.nekohasekai.sagernet.ui.DnsServerListDialog
import io.nekohasekai.sagernet.ui.ThemedActivity
import io.nekohasekai.sagernet.widget.applyListInsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * Edits one route profile: the header (name, default outbound, remote link), the DNS section, the
 * rules (add, edit, enable, reorder by dragging, remove by swiping) and saving, which hands back
 * `savedId`. Opened with [EXTRA_ID] for a stored profile, [EXTRA_JSON] for an unsaved one, or
 * neither for a new one ([EXTRA_REMOTE]: its rules come from a link).
 */
class RouteProfileActivity : ThemedActivity() {

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_JSON = "json"
        const val EXTRA_REMOTE = "remote"

        /** Leaves at once when nothing changed; else asks whether to save first. */
        @JvmStatic
        fun handleBackPressed(activity: RouteProfileActivity, callback: OnBackPressedCallback): Any? {
            // A clean editor finishes at once. A dirty one offers save, discard and cancel; cancel
            // has no listener, so it only closes the dialog and the editor stays open.
            if (!activity.model.dirty) {
                activity.finish()
                return Unit
            }
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.route_profile_unsaved)
                .setPositiveButton(R.string.route_profile_save, RouteProfileActivityDialogClickListener(activity, 0))
                .setNegativeButton(R.string.route_profile_discard, RouteProfileActivityDialogClickListener(activity, 1))
                .setNeutralButton(android.R.string.cancel, null)
                .show()
            return Unit
        }

        /**
         * Choosing save may still not leave: save returns early on header errors or while a save
         * is already running.
         */
        @JvmStatic
        fun onSaveChosen(activity: RouteProfileActivity, di: DialogInterface?, which: Int) = activity.save()

        @JvmStatic
        fun onDiscardChosen(activity: RouteProfileActivity, di: DialogInterface?, which: Int) = activity.finish()
    }

    /** What the editor opens with, read off the main thread by [loadProfileData]. */
    class Loaded(
        val profile: RouteProfile,
        val serverNames: Map<Long, String>,
        val appLabels: Map<String, String>,
        val dns: RouteDns,
        val dnsObject: Boolean,
        val remoteHistory: List<String>,
        val directHistory: List<String>,
    )

    /** The editor's state; it outlives a configuration change. */
    class EditorModel : ViewModel() {
        /**
         * Passed into RuleEnv when rule rows check for issues.
         */
        var catalog: RuleSetCatalog? = null
        var profile: RouteProfile? = null
        /**
         * Outbound ids mapped to server names; used for rule labels and, as its key set, as the
         * known outbounds in the issue check. Grows after each rule edit.
         */
        var servers: Map<Long, String> = emptyMap()
        var appLabels: Map<String, String> = emptyMap()
        var warnings: List<String> = emptyList()
        /**
         * The app-wide DNS, shown in global mode and taken as the starting point when custom mode
         * is chosen for a profile with no DNS.
         */
        var globalDns = RouteDns()
        /**
         * The DNS the editor opened with, the profile's own or else the global one; passed to
         * saveProfile next to the DNS being stored.
         */
        var openedDns: RouteDns? = null
        var dnsObject = false
        var remoteHistory: List<String> = emptyList()
        var directHistory: List<String> = emptyList()
        /**
         * Empty means no error; bindErrors turns empty into a null field error.
         */
        var nameError = ""
        var urlError = ""
        /**
         * Guards so a second tap does not start a second fetch or save while one is pending.
         */
        var fetching = false
        var saving = false
        /**
         * Set through markDirty by every edit; read by handleBackPressed.
         */
        var dirty = false
    }

    val model: EditorModel by ViewModelLazy(
        EditorModel::class,
        { viewModelStoreOf },
        { viewModelFactoryOf },
        { viewModelExtrasOf(null) },
    )

    lateinit var binding: LayoutRouteProfileBinding
    /**
     * Held as fields, so showProfile reuses the same instances, and headerAdapter keeps the bound
     * header holder for save and the fetch button.
     */
    val headerAdapter = HeaderAdapter()
    val dnsAdapter = DnsAdapter()
    val rulesAdapter = RulesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutRouteProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.root.findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setTitle(R.string.route_profile_edit)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
        }
        binding.ruleList.layoutManager = LinearLayoutManager(this)
        binding.ruleList.applyListInsets()
        // touchHelper is a property initialised during construction, so it exists here although it
        // is declared further down.
        touchHelper.attachToRecyclerView(binding.ruleList)
        onBackPressedDispatcher.addCallback(this) { RouteRuleActivityFunction(3, this@RouteProfileActivity).invoke(this) }
        // A model that already holds a profile means the activity was recreated; the rows are
        // rebuilt from it and nothing is loaded again, so unsaved edits survive.
        if (model.profile != null) {
            showProfile()
            return
        }
        // Id 0 means there is no stored profile to load.
        val id = intent.getLongExtra(EXTRA_ID, 0L)
        val json = intent.getStringExtra(EXTRA_JSON)
        val remote = intent.getBooleanExtra(EXTRA_REMOTE, false)
        lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { loadProfileData(id, json, remote) }
            // Null from loadProfileData closes the editor without a message.
            if (loaded == null) {
                finish()
                return@launch
            }
            model.profile = loaded.profile
            model.servers = loaded.serverNames
            model.appLabels = loaded.appLabels
            model.globalDns = loaded.dns
            // Falls back to the global DNS when the profile carries none.
            model.openedDns = loaded.profile.dns ?: loaded.dns
            model.dnsObject = loaded.dnsObject
            model.remoteHistory = loaded.remoteHistory
            model.directHistory = loaded.directHistory
            // Only a profile made from JSON (an import) starts out unsaved.
            model.dirty = id <= 0L && json != null
            showProfile()
        }
    }

    private fun showProfile() {
        val profile = model.profile ?: return
        // A raw profile shows only the header and its raw text, with no DNS, rules or footer.
        binding.ruleList.adapter = if (profile.is_raw) {
            ConcatAdapter(headerAdapter, RawAdapter())
        } else {
            ConcatAdapter(headerAdapter, dnsAdapter, TitleAdapter(), rulesAdapter, FooterAdapter(this))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.route_profile_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up goes through the back dispatcher, so it gets the same unsaved-changes prompt as
            // the back key.
            android.R.id.home -> onBackPressedDispatcher.onBackPressed()
            R.id.action_save -> save()
            R.id.action_test_route -> openTester()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Opens the route tester on the profile as it is being edited (and the saved one, if any). */
    fun openTester() {
        val profile = model.profile ?: return
        // The draft is sent as compact JSON so unsaved edits can be tested; the stored id is added
        // only when the profile has one (id above 0).
        val intent = Intent(this, RouteTesterActivity::class.java)
            .putExtra(RouteTesterActivity.EXTRA_ROUTE_DRAFT, profile.toJson().toCompact())
        if (profile.id > 0L) intent.putExtra(RouteTesterActivity.EXTRA_ROUTE_ID, profile.id)
        startActivity(intent)
    }

    /** Checks the header, drops empty rules and stores the profile; the result is `savedId`. */
    fun save() {
        val profile = model.profile ?: return
        if (model.saving) return
        // Both checks run before the early return, so the header shows every error at once, not
        // just the first.
        model.nameError = if (profile.name.isBlank()) getString(R.string.route_profile_name_required) else ""
        model.urlError = urlProblem(profile)
        // Null when the header row has not been bound yet; the errors stay in the model for its
        // next bind.
        headerAdapter.holder?.bindErrors()
        if (model.nameError.isNotEmpty() || model.urlError.isNotEmpty()) return
        val toSave = profile.copy()
        val before = toSave.rules.size
        // before minus the size after is the count removed and goes to saveProfile; e.g. 6 rules
        // of which 2 are empty custom ones passes 2.
        toSave.rules.removeAll { it.type == RuleType.CUSTOM.id && it.isEmpty() }
        // The DNS is stored only in custom mode; in global mode null is passed even when the
        // profile still holds a DNS from an earlier switch.
        val storedDns = toSave.dns?.takeIf { toSave.custom_dns }
        // Set before launching, so a second tap returns at the check above.
        model.saving = true
        lifecycleScope.launch { saveProfile(before - toSave.rules.size, toSave, storedDns, model.openedDns) }
    }

    fun urlProblem(profile: RouteProfile): String {
        // Local profiles have no link, so they never get a link error; the result is the error
        // text, or empty when the link is acceptable.
        if (!profile.is_remote) return ""
        val url = UrlText.parse(profile.remote_url)
        // Accepted only when UrlText parses the link, it has a host and its scheme is http or
        // https; anything else gets the error text.
        return if (url != null && url.host.isNotEmpty() && (url.scheme == "http" || url.scheme == "https")) "" else getString(R.string.route_profile_url_invalid)
    }

    private val ruleEditor = registerForActivityResult(RouteRuleActivity.Contract()) { edit ->
        val profile = model.profile ?: return@registerForActivityResult
        // Null means the rule editor closed without a result.
        if (edit == null) return@registerForActivityResult
        // An index inside the list replaces that rule; -1 or any index past the end appends, which
        // is how new rules from editRule are added.
        if (edit.index in profile.rules.indices) profile.rules[edit.index] = edit.rule else profile.rules.add(edit.rule)
        // Naming runs after the insert, so a new unnamed rule is numbered by its final place, e.g.
        // the fifth rule gets 5.
        nameRules(profile)
        markDirty()
        lifecycleScope.launch {
            // resolvePairs runs on the IO dispatcher for the edited rule's outbound and packages;
            // its two maps are merged into the model, then every row is rebound to show the names.
            val (servers, labels) = withContext(Dispatchers.IO) { resolvePairs(edit.rule.outbound_id, edit.rule.package_name) }
            model.servers += servers
            model.appLabels += labels
            refreshAll()
        }
    }

    /** Opens the rule editor on rule [index], or on a new rule when [index] is -1. */
    fun editRule(index: Int) {
        // An index out of range, including -1, opens an empty rule.
        val rule = model.profile?.rules?.getOrNull(index) ?: RouteRule()
        ruleEditor.launch(RouteRuleActivity.Edit(if (index >= 0) index else -1, rule))
    }

    fun message(titleRes: Int, text: String) {
        MaterialAlertDialogBuilder(this).setTitle(titleRes).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** Gives every unnamed rule a name by its place in the list. */
    fun nameRules(profile: RouteProfile) {
        // Numbers count from 1, so the rule at index 0 becomes rule 1; rules that already have a
        // name keep it.
        profile.rules.forEachIndexed { i, rule ->
            if (rule.name.isBlank()) rule.name = getString(R.string.route_profile_rule_name, i + 1)
        }
    }

    /** The labels of the installed apps among [packages]; apps not installed are left out. */
    fun appLabels(packages: List<String>): Map<String, String> = packages.mapNotNull { name ->
        runCatching { name to packageManager.getApplicationInfo(name, 0).loadLabel(packageManager).toString() }.getOrNull()
    }.toMap()

    /**
     * Every package of every rule, blanks removed and each listed once; e.g. rules with [a, b] and
     * [b, blank] give [a, b].
     */
    fun labelledPackages(rules: List<RouteRule>): List<String> =
        rules.flatMap { it.package_name }.filter { it.isNotBlank() }.distinct()

    fun markDirty() {
        model.dirty = true
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshAll() {
        // Goes through the ConcatAdapter, so header, DNS and rule rows are all rebound from the
        // model.
        binding.ruleList.adapter?.notifyDataSetChanged()
    }

    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        // Only rule rows move up or down or swipe to either side; header, DNS, title, footer and
        // raw rows return 0.
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (viewHolder is RuleHolder) {
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)
            } else {
                0
            }

        // A drag starts only from a rule's drag handle, which calls startDrag on touch down.
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // A rule cannot be dropped onto a non-rule row, so rules stay between the title and
            // the footer.
            if (target !is RuleHolder) return false
            val rules = model.profile?.rules ?: return false
            // bindingAdapterPosition is the place within rulesAdapter, not within the
            // ConcatAdapter, so it indexes profile.rules directly; e.g. from 0 to 2 turns [A, B,
            // C] into [B, C, A].
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            rules.add(to, rules.removeAt(from))
            rulesAdapter.notifyItemMoved(from, to)
            markDirty()
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The swiped rule is deleted at once; the dirty flag is what lets back offer to
            // discard it.
            val index = viewHolder.bindingAdapterPosition
            model.profile?.rules?.removeAt(index)
            rulesAdapter.notifyItemRemoved(index)
            markDirty()
        }
    })

    inner class HeaderAdapter : RecyclerView.Adapter<HeaderHolder>() {
        // The header holder bound most recently; save and the fetch button show errors through it
        // without a full rebind.
        var holder: HeaderHolder? = null

        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            HeaderHolder(LayoutRouteProfileHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false), this@RouteProfileActivity)

        override fun onBindViewHolder(holder: HeaderHolder, position: Int) {
            this.holder = holder
            holder.bind()
        }
    }

    /**
     * The header's listeners write to model.profile directly; updating keeps bind's own writes to
     * the views from marking the profile dirty.
     */
    class HeaderHolder(val binding: LayoutRouteProfileHeaderBinding, val activity: RouteProfileActivity) :
        RecyclerView.ViewHolder(binding.root) {

        /** Set while the views are filled from the model, so their listeners ignore it. */
        var updating = false

        companion object {
            /** The fetch button: fetches the remote rules into the profile. */
            @JvmStatic
            fun onHeaderClick(activity: RouteProfileActivity, view: View) {
                val profile = activity.model.profile ?: return
                // Ignored while a fetch is pending.
                if (activity.model.fetching) return
                activity.model.urlError = activity.urlProblem(profile)
                val holder = activity.headerAdapter.holder ?: return
                holder.bindErrors()
                if (activity.model.urlError.isNotEmpty()) return
                // fetching disables the button through bindRemoteState before fetchRemoteRules is
                // launched in the activity's scope.
                activity.model.fetching = true
                holder.bindRemoteState()
                activity.lifecycleScope.launch { activity.fetchRemoteRules(profile) }
            }

            /** The name field lost focus: a blank name is marked. */
            @JvmStatic
            fun onNameFocusChanged(activity: RouteProfileActivity, holder: HeaderHolder, view: View, hasFocus: Boolean) {
                val profile = activity.model.profile ?: return
                // Checked only when the field loses focus, so no error appears while typing.
                if (hasFocus) return
                activity.model.nameError = if (profile.name.isBlank()) activity.getString(R.string.route_profile_name_required) else ""
                holder.bindErrors()
            }

            /** The link field lost focus: a link that is not http(s) is marked. */
            @JvmStatic
            fun onLinkFocusChanged(activity: RouteProfileActivity, holder: HeaderHolder, view: View, hasFocus: Boolean) {
                val profile = activity.model.profile ?: return
                if (hasFocus) return
                activity.model.urlError = activity.urlProblem(profile)
                holder.bindErrors()
            }

            /** The default outbound chips. */
            @JvmStatic
            fun headerChipChecked(holder: HeaderHolder, activity: RouteProfileActivity, group: ChipGroup, list: MutableList<Int>) {
                // Skipped while bind checks the chip, so showing a profile does not mark it dirty.
                if (holder.updating) return
                val profile = activity.model.profile ?: return
                // Proxy, direct and block map to -1, -2 and -3, the ids bind reads back; with no
                // chip checked the value is -1.
                profile.default_outbound_id = when (list.firstOrNull()) {
                    R.id.outbound_direct -> -2L
                    R.id.outbound_block -> -3L
                    else -> -1L
                }
                activity.markDirty()
            }
        }

        init {
            binding.name.addTextChangedListener(RouteProfileActivityHeaderHolderNameWatcher(this, activity))
            binding.url.addTextChangedListener(RouteProfileActivityHeaderHolderUrlWatcher(this, activity))
            binding.name.onFocusChangeListener = RouteProfileActivityHeaderHolderFocusListener(activity, this, 0)
            binding.url.onFocusChangeListener = RouteProfileActivityHeaderHolderFocusListener(activity, this, 1)
            binding.fetch.setOnClickListener(RouteProfileActivityHeaderHolderClickListener(activity, 0))
            binding.defaultOutbound.setOnCheckedStateChangeListener(RouteProfileActivityCheckedStateListener(this, activity, 1))
            // Ignored while bind sets the switch.
            binding.autoUpdate.setOnCheckedChangeListener { _, checked ->
                if (!updating) {
                    activity.model.profile?.auto_update = checked
                    activity.markDirty()
                }
            }
            // The route model has no WARP default outbound.
            binding.outboundWarp.isVisible = false
        }

        fun bind() {
            val profile = activity.model.profile ?: return
            updating = true
            // Text is set only when it differs, so a rebind does not reset the cursor or fire the
            // watchers for an unchanged value.
            if (binding.name.text?.toString() != profile.name) binding.name.setText(profile.name)
            if (binding.url.text?.toString() != profile.remote_url) binding.url.setText(profile.remote_url)
            binding.remoteGroup.isVisible = profile.is_remote
            binding.autoUpdate.isChecked = profile.auto_update
            binding.defaultOutbound.check(
                when (profile.default_outbound_id) {
                    -2L -> R.id.outbound_direct
                    -3L -> R.id.outbound_block
                    else -> R.id.outbound_proxy
                },
            )
            binding.warnings.text = activity.model.warnings.joinToString("\n")
            binding.warnings.isVisible = activity.model.warnings.isNotEmpty()
            bindErrors()
            bindRemoteState()
            // Cleared only after every view is set, since the listeners fire synchronously during
            // the sets above.
            updating = false
        }

        fun bindErrors() {
            binding.nameLayout.error = activity.model.nameError.ifEmpty { null }
            binding.urlLayout.error = activity.model.urlError.ifEmpty { null }
        }

        fun bindRemoteState() {
            val profile = activity.model.profile ?: return
            binding.fetch.isEnabled = !activity.model.fetching
            // remote_last_update is in seconds, hence the multiplication by 1000 for Date; 0 or
            // less shows the never-updated text.
            binding.lastUpdate.text = if (profile.remote_last_update > 0L) {
                activity.getString(
                    R.string.route_profile_last_update,
                    DateFormat.getDateTimeInstance().format(Date(profile.remote_last_update * 1000)),
                )
            } else {
                activity.getString(R.string.route_profile_never_updated)
            }
        }
    }

    inner class DnsAdapter : RecyclerView.Adapter<DnsHolder>() {
        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            DnsHolder(LayoutRouteDnsBinding.inflate(LayoutInflater.from(parent.context), parent, false), this@RouteProfileActivity)

        override fun onBindViewHolder(holder: DnsHolder, position: Int) = holder.bind()
    }

    /** The profile's own DNS ("custom"), or the global one. */
    class DnsHolder(val binding: LayoutRouteDnsBinding, val activity: RouteProfileActivity) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Set during bind so the switch, chip and mode listeners ignore bind's own changes.
         */
        var updating = false

        companion object {
            /**
             * Each helper returns a changed copy of the DNS; update casts the result back to
             * RouteDns.
             */
            @JvmStatic
            fun withDnsRouting(dns: RouteDns, checked: Boolean): Any? = dns.copy(enableDnsRouting = checked)

            @JvmStatic
            fun withFakeDns(dns: RouteDns, checked: Boolean): Any? = dns.copy(fakeDns = checked)

            @JvmStatic
            fun withFakeIpDisableIpv6(dns: RouteDns, checked: Boolean): Any? = dns.copy(fakeIpDisableIpv6 = checked)

            @JvmStatic
            fun withRemoteDnsDisableIpv6(dns: RouteDns, checked: Boolean): Any? = dns.copy(remoteDnsDisableIpv6 = checked)

            @JvmStatic
            fun withDirectDnsDisableIpv6(dns: RouteDns, checked: Boolean): Any? = dns.copy(directDnsDisableIpv6 = checked)

            /** Sets the remote ([remote]) or direct servers to [servers]. */
            @JvmStatic
            fun withServers(remote: Boolean, servers: String, dns: RouteDns): Any? =
                if (remote) dns.copy(remoteDns = servers) else dns.copy(directDns = servers)

            /**
             * Applies one of the switch helpers to dns with the switch's new state.
             */
            @JvmStatic
            fun withSwitch(action: (RouteDns, Boolean) -> Any?, checked: Boolean, dns: RouteDns): Any? = action(dns, checked)

            /** Sets where DNS queries no rule matches go: "remote" or "direct". */
            @JvmStatic
            fun onTestClickResult(finalOut: String, dns: RouteDns): Any? = dns.copy(dnsFinalOut = finalOut)

            @JvmStatic
            fun dnsChipChecked(holder: DnsHolder, activity: RouteProfileActivity, group: ChipGroup, list: MutableList<Int>) {
                if (holder.updating) return
                // Any chip but direct, and no chip at all, gives "remote".
                val finalOut = if (list.firstOrNull() == R.id.final_direct) "direct" else "remote"
                holder.update(RouteRuleActivityFunction(1, finalOut))
            }
        }

        init {
            val switches = listOf(
                binding.enableDnsRouting, binding.enableFakedns, binding.fakeipDisableIpv6,
                binding.remoteDnsDisableIpv6, binding.directDnsDisableIpv6,
            )
            // Each switch passes its position i in this list and its new state on to update.
            switches.forEachIndexed { i, switch ->
                switch.setOnCheckedChangeListener { _, checked ->
                    if (!updating) update(RouteProfileActivityDnsChange(RouteProfileActivityDnsSwitch(i), checked))
                }
            }
            binding.finalOut.setOnCheckedStateChangeListener(RouteProfileActivityCheckedStateListener(this, activity, 0))
            binding.mode.setOnCheckedChangeListener { _, id ->
                if (updating) return@setOnCheckedChangeListener
                val profile = activity.model.profile ?: return@setOnCheckedChangeListener
                // Choosing custom for a profile with no DNS starts it from the global DNS;
                // choosing global keeps the profile's DNS but bind and save then ignore it.
                profile.custom_dns = id == R.id.mode_custom
                if (profile.custom_dns && profile.dns == null) profile.dns = activity.model.globalDns
                activity.markDirty()
                bind()
            }
            // The server lists are edited in their dialog, not typed into the fields.
            binding.remoteDns.isFocusable = false
            binding.directDns.isFocusable = false
            binding.remoteDns.setOnClickListener { pickServers(true) }
            binding.directDns.setOnClickListener { pickServers(false) }
        }

        private fun pickServers(remote: Boolean) {
            // The dialog opens with the profile's own servers, or the global ones when it has no
            // DNS.
            val dns = activity.model.profile?.dns ?: activity.model.globalDns
            DnsServerListDialog(
                activity,
                activity.getString(if (remote) R.string.label_remote_dns else R.string.label_direct_dns),
                if (remote) dns.remoteDns else dns.directDns,
                if (remote) DnsServerHistory.REMOTE_PRESETS else DnsServerHistory.DIRECT_PRESETS,
                if (remote) activity.model.remoteHistory else activity.model.directHistory,
                remote,
            ) { update(RouteProfileActivityDnsChange(it, remote)) }.show()
        }

        /** Applies [change] to the profile's own DNS and shows the result. */
        fun update(change: (RouteDns) -> Any?) {
            val profile = activity.model.profile ?: return
            // Edits start from the global DNS when the profile has none, so the first change gives
            // it a full DNS; the cast throws if change returns anything but a RouteDns.
            profile.dns = change(profile.dns ?: activity.model.globalDns) as RouteDns
            activity.markDirty()
            bind()
        }

        fun bind() {
            val profile = activity.model.profile ?: return
            val custom = profile.custom_dns
            // Custom mode shows the profile's DNS when it has one; global mode always shows the
            // global DNS.
            val dns = profile.dns?.takeIf { custom } ?: activity.model.globalDns
            updating = true
            binding.mode.check(if (custom) R.id.mode_custom else R.id.mode_global)
            binding.globalServers.text = activity.getString(
                R.string.route_profile_global_dns, activity.model.globalDns.remoteDns, activity.model.globalDns.directDns,
            )
            binding.enableDnsRouting.isChecked = dns.enableDnsRouting
            binding.enableFakedns.isChecked = dns.fakeDns
            binding.fakeipDisableIpv6.isChecked = dns.fakeIpDisableIpv6
            binding.remoteDns.setText(dns.remoteDns)
            binding.remoteDnsDisableIpv6.isChecked = dns.remoteDnsDisableIpv6
            binding.directDns.setText(dns.directDns)
            binding.directDnsDisableIpv6.isChecked = dns.directDnsDisableIpv6
            binding.finalOut.check(if (dns.dnsFinalOut == "direct") R.id.final_direct else R.id.final_remote)
            // In global mode every field is disabled and only displays the global values.
            listOf(
                binding.enableDnsRouting, binding.enableFakedns, binding.fakeipDisableIpv6, binding.remoteDnsLayout,
                binding.remoteDnsDisableIpv6, binding.directDnsLayout, binding.directDnsDisableIpv6, binding.remoteDns,
                binding.directDns, binding.finalRemote, binding.finalDirect,
            ).forEach { it.isEnabled = custom }
            binding.objectNote.setText(R.string.route_profile_dns_object_note)
            // Shown only when loadProfileData reported dnsObject.
            binding.objectNote.isVisible = activity.model.dnsObject
            updating = false
        }
    }

    inner class TitleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val title = LayoutRouteRulesTitleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            title.title.setText(R.string.route_profile_rules)
            return object : RecyclerView.ViewHolder(title.root) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    inner class RulesAdapter : RecyclerView.Adapter<RuleHolder>() {
        /**
         * Zero rows until the profile is loaded.
         */
        override fun getItemCount() = model.profile?.rules?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RuleHolder(LayoutRouteRuleItemBinding.inflate(LayoutInflater.from(parent.context), parent, false), this@RouteProfileActivity)

        /**
         * A row can only be bound after getItemCount counted rules, so the profile is non-null
         * here.
         */
        override fun onBindViewHolder(holder: RuleHolder, position: Int) = holder.bind(model.profile!!.rules[position])
    }

    @SuppressLint("ClickableViewAccessibility")
    class RuleHolder(val binding: LayoutRouteRuleItemBinding, val activity: RouteProfileActivity) :
        RecyclerView.ViewHolder(binding.root) {

        companion object {
            /** The check box: turns the rule on or off. */
            @JvmStatic
            fun onRuleEnabledClick(holder: RuleHolder, activity: RouteProfileActivity, view: View) {
                // The rule is read by the holder's current position; a holder without one gets -1,
                // finds no rule and does nothing.
                val rule = activity.model.profile?.rules?.getOrNull(holder.bindingAdapterPosition) ?: return
                // The box has already toggled when the click arrives, so a checked box means the
                // rule is enabled.
                rule.disabled = !holder.binding.ruleEnabled.isChecked
                activity.markDirty()
                holder.bind(rule)
            }

            /** The row: opens the rule editor on it. */
            @JvmStatic
            fun onRuleRowClick(holder: RuleHolder, activity: RouteProfileActivity, view: View) {
                val index = holder.bindingAdapterPosition
                // -1 means the row is no longer bound, so no editor opens.
                if (index >= 0) activity.editRule(index)
            }
        }

        init {
            binding.ruleEnabled.setOnClickListener(RouteProfileActivityRuleHolderClickListener(0, this, activity))
            binding.root.setOnClickListener(RouteProfileActivityRuleHolderClickListener(activity, this))
            // Returns false so the touch is not consumed; the drag begins on touch down without a
            // long press.
            binding.dragHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) activity.touchHelper.startDrag(this)
                false
            }
        }

        fun bind(rule: RouteRule) {
            val model = activity.model
            binding.ruleName.text = rule.name
            // A route action shows its outbound: -1, -2 and -3 are proxy, direct and block, other
            // ids show the server name or else #id; any other action shows its own name.
            binding.ruleAction.text = if (rule.action == "route") {
                when (rule.outbound_id) {
                    -1L -> activity.getString(R.string.label_outbound_proxy)
                    -2L -> activity.getString(R.string.label_outbound_direct)
                    -3L -> activity.getString(R.string.label_outbound_block)
                    else -> model.servers[rule.outbound_id] ?: "#${rule.outbound_id}"
                }
            } else {
                rule.action
            }
            // One line per non-empty list of the rule, e.g. "domain: a, b"; package names show the
            // app label when one is known.
            binding.ruleSummary.text = rule.lists().filterValues { it.isNotEmpty() }.entries.joinToString("\n") { (key, values) ->
                val shown = if (key == "package_name") values.map { model.appLabels[it] ?: it } else values
                key + ": " + shown.joinToString(", ")
            }
            binding.ruleEnabled.isChecked = !rule.disabled
            binding.ruleDisabled.isVisible = rule.disabled
            // Only the first issue is shown, checked against the catalog and the known server ids.
            val issue = rule.editorIssues(RuleEnv(model.catalog, model.servers.keys)).firstOrNull()
            binding.issueIcon.isVisible = issue != null
            binding.ruleIssue.isVisible = issue != null
            binding.ruleIssue.text = issue?.message
        }
    }

    class FooterAdapter(val activity: RouteProfileActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val footer = LayoutRouteAddRuleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            footer.root.setOnClickListener(RouteProfileActivityHeaderHolderClickListener(activity, 1))
            return object : RecyclerView.ViewHolder(footer.root) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        companion object {
            /** "Add rule": opens the rule editor on a new rule. */
            @JvmStatic
            fun onFooterClick(activity: RouteProfileActivity, view: View) = activity.editRule(-1)
        }
    }

    inner class RawAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val raw = LayoutRouteRawBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            raw.notice.setText(R.string.route_profile_raw_notice)
            // The raw text is set once when the row is created; onBindViewHolder does nothing, so
            // refreshAll leaves it as it is.
            raw.rawRoute.text = model.profile?.raw_route.orEmpty()
            return object : RecyclerView.ViewHolder(raw.root) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }
}

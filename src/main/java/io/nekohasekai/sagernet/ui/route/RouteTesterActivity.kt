/*
 * Lets the user describe a connection (app package, domain, IP, port, network, protocol), sends it
 * to the core service and shows the rule-by-rule trace the core returns. onResume calls
 * refreshTargets to build the target list. The Test button calls runTest, which validates input
 * through buildRequest, adds the key for the chosen target and hands the request to
 * TesterModel.run. run calls the service on the IO dispatcher and publishes a TestState. The
 * collector started in onCreate passes each state to render, which either retests after a
 * NotRunning state or sends the reply through showReply and then showResult. TesterModel keeps the
 * state, the chosen target and the protocol across activity recreation, while the binding exists
 * only after onCreate and is dereferenced with !! everywhere else.
 */
package io.nekohasekai.sagernet.ui.route

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.databinding.LayoutRouteTesterBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteTesterStepBinding
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.outbound.config.RouteRuleOrigin
import io.nekohasekai.sagernet.outbound.config.RouteRuleOriginKind
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.ui.AppListActivity
import io.nekohasekai.sagernet.ui.PackageNameInput
import io.nekohasekai.sagernet.ui.ThemedActivity
import io.nekohasekai.sagernet.widget.applyListInsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one route test round-trip: the request goes to the core, and gets back one step per
 * evaluated rule plus the outbound chain. Three targets exist: the running instance, a saved route
 * and the unsaved draft on the edit screen.
 */
class RouteTesterActivity : ThemedActivity() {

    companion object {
        /** route_id sentinel for "the configuration the service is running right now". */
        private const val TARGET_RUNNING = -1L

        /** route_id sentinel for "the draft being edited on the route screen, not saved yet". */
        private const val TARGET_DRAFT = -2L

        /** Route profile JSON passed by the edit screen; it is the test target when set. */
        const val EXTRA_ROUTE_DRAFT = "routeDraft"

        /** Saved route preselected when no draft is given. */
        const val EXTRA_ROUTE_ID = "routeId"

        /**
         * Sent as-is in the request's "protocol" field, just like the sniffer ids below.
         */
        private const val PROTOCOL_AUTO = "auto"
        private const val PROTOCOL_NONE = "none"

        /** Sniffer ids that can be chosen for a test, with readable labels. */
        private val SNIFFERS = listOf(
            "tls" to "TLS",
            "http" to "HTTP",
            "quic" to "QUIC",
            "dns" to "DNS",
            "stun" to "STUN",
            "bittorrent" to "BitTorrent",
            "dtls" to "DTLS",
            "ssh" to "SSH",
            "rdp" to "RDP",
            "ntp" to "NTP",
        )
    }

    /**
     * Shared across recreations, so targetId, protocol and the test state outlive a rotation.
     */
    private val model: TesterModel by viewModels()
    /**
     * Null until onCreate; every other method uses binding!!, so they may only run after onCreate.
     */
    private var binding: LayoutRouteTesterBinding? = null
    /**
     * Rebuilt by refreshTargets together with the dropdown adapter; the dropdown's click position
     * indexes this list, so both must come from the same build.
     */
    private var targets: List<Target> = emptyList()

    /** Rule origins of the built configuration, outbound target labels and the build version. */
    class RuleNames(
        val origins: List<RouteRuleOrigin>,
        val outbounds: Map<String, String>,
        val builtWith: String,
    )

    /**
     * toString returns the label because ArrayAdapter shows each item's toString in the dropdown.
     */
    class Target(val id: Long, val label: String) {
        override fun toString() = label
    }

    /**
     * Survives rotation so a running test is not repeated. `targetId == null` means "not chosen
     * yet"; it stays for the activity's lifetime, so the chosen target survives rotation instead
     * of snapping back to DataStore.currentRouteId.
     */
    class TesterModel : ViewModel() {
        /**
         * Written by run (Busy, then NotRunning or Done) and by render, which resets NotRunning to
         * Idle.
         */
        internal val state = MutableStateFlow<TestState>(TestState.Idle)
        var targetId: Long? = null
        /**
         * Always one of the ids built in setupProtocols; the activity copies it into every
         * request.
         */
        var protocol = PROTOCOL_AUTO

        companion object {
            /** Asks the core to match [request] against the config's rules; its reply as JSON text. */
            @JvmStatic
            fun testWithService(request: JsonObject, service: ICoreService): String? = service.testRoute(request.toCompact())
        }

        /**
         * Sets Busy before launching, so a second runTest call during the test returns early. Any
         * failure, including an unreachable service, becomes a {"error": message} reply. Such a
         * reply ends as Done, and showReply shows it through route_tester_failed.
         */
        fun run(request: JsonObject, runningTarget: Boolean) {
            state.value = TestState.Busy
            viewModelScope.launch {
                // The service call blocks on a binder transaction, so it runs off the main thread.
                val text = withContext(Dispatchers.IO) {
                    try {
                        // A null reply means the core service could not be reached.
                        CoreServiceClient.call { testWithService(request, it) }
                            ?: throw IllegalStateException(app.getString(R.string.diagnostics_core_unreachable))
                    } catch (e: Exception) {
                        jsonObjectOf("error" to e.getReadableMessage()).toCompact()
                    }
                }
                // Parsed back on the main thread, because the state change below drives UI
                // rendering.
                val reply = JsonInput.parseObject(text)
                state.value = when {
                    // The target was running when Run was pressed but the service refused:
                    // the service stopped in between, so nothing was tested.
                    runningTarget && reply.bool("not_running") ->
                        TestState.NotRunning(DataStore.runningRouteId)

                    else -> TestState.Done(reply)
                }
            }
        }
    }

    /**
     * Idle and Busy are singletons, so render and runTest test them with plain equality.
     */
    sealed interface TestState {
        object Idle : TestState
        object Busy : TestState
        class NotRunning(val routeId: Long) : TestState
        class Done(val reply: JsonObject) : TestState
    }

    override fun snackbarInternal(text: CharSequence): Snackbar =
        Snackbar.make(binding!!.coordinator, text, Snackbar.LENGTH_LONG)

    /** Set only while the activity was opened from the edit screen with an unsaved draft. */
    private var draftName: String? = null
    /**
     * Route id to name from the last refreshTargets; updateHeader looks up the running route here.
     */
    private var routeNames: Map<Long, String> = emptyMap()
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A null result means the picker was cancelled. Otherwise the last picked
     * package fills the field, and the text watcher then refreshes the label.
     */
    private val appPicker = registerForActivityResult(
        AppListActivity.Contract()
    ) { result ->
        if (result != null) binding!!.app.setText(result.lastOrNull().orEmpty())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = LayoutRouteTesterBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
        setSupportActionBar(binding.root.findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setTitle(R.string.route_tester)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
        }
        binding.scroll.applyListInsets(true)

        // The edit screen's unsaved draft, if any, is a regular target so a rule can be verified
        // before saving. An unparsable draft keeps the activity usable without the entry.
        draftName = intent.getStringExtra(EXTRA_ROUTE_DRAFT)
            ?.let { runCatching { RouteJson.profileFromJson(it).name }.getOrNull() }

        binding.networkTcp.setText("TCP")
        binding.networkUdp.setText("UDP")
        // Only on first creation; after recreation the restored field text is kept.
        if (savedInstanceState == null) binding.port.setText("443")
        binding.appLayout.placeholderText = "com.example.app"
        binding.app.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Refreshes the helper label on every edit, so it always matches the current text.
            override fun afterTextChanged(s: Editable?) = showAppLabel()
        })
        // Passes the current text to the picker only when it is already a valid package name.
        binding.appLayout.setEndIconOnClickListener {
            val current = binding.app.text?.toString()?.trim().orEmpty()
            appPicker.launch(if (PackageNameInput.isPackageName(current)) listOf(current) else emptyList())
        }
        setupProtocols()

        // Remembers the choice in the model so refreshTargets and a rotation keep it.
        binding.target.setOnItemClickListener { _, _, position, _ ->
            model.targetId = targets.getOrNull(position)?.id
            updateHeader()
        }
        binding.test.setOnClickListener { runTest() }

        // The StateFlow replays its current value, so a recreated activity immediately renders an
        // existing Done reply or a Busy spinner.
        lifecycleScope.launch {
            model.state.collect { render(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so routes edited elsewhere and a service that connected or
        // stopped show up in the list.
        refreshTargets()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** Chooses the protocol sent with the test; auto is the default. */
    private fun setupProtocols() {
        // ids and labels are parallel lists, and the dropdown position indexes both. For example,
        // position 0 is "auto", 1 is "none" and 2 is "tls".
        val ids = listOf(PROTOCOL_AUTO, PROTOCOL_NONE) + SNIFFERS.map { it.first }
        val labels =
            listOf(getString(R.string.route_tester_protocol_auto), getString(R.string.route_tester_protocol_none)) +
                SNIFFERS.map { it.second }
        binding!!.protocol.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        )
        // indexOf gives -1 for an unknown value, and the coercion turns that into 0 (auto).
        val current = ids.indexOf(model.protocol).coerceAtLeast(0)
        // filter=false keeps the dropdown from filtering its list down to the shown text.
        binding!!.protocol.setText(labels[current], false)
        binding!!.protocol.setOnItemClickListener { _, _, position, _ ->
            model.protocol = ids[position]
        }
    }

    /** The package is enough; its label is shown for confirmation once the name is a real app. */
    private fun showAppLabel() {
        val name = binding!!.app.text?.toString()?.trim().orEmpty()
        // getApplicationInfo throws for a package that is not installed; runCatching turns that
        // into null and clears the helper text.
        val label = if (PackageNameInput.isPackageName(name)) runCatching {
            packageManager.getApplicationInfo(name, 0).loadLabel(packageManager).toString()
        }.getOrNull() else null
        binding!!.appLayout.helperText = label
        // Clears a leftover error from an earlier failed buildRequest.
        binding!!.appLayout.error = null
    }

    private fun runTest() {
        if (model.state.value == TestState.Busy) return
        // Field errors come first, so invalid input is marked even when no target is selected.
        val request = buildRequest() ?: return
        // targetId is null when refreshTargets found no target at all.
        val target = model.targetId ?: run {
            showMessage(getString(R.string.route_tester_select_route))
            return
        }
        when (target) {
            TARGET_RUNNING -> {
                // Tells the core to use the live instance; runningTarget=true lets a "not_running"
                // reply become NotRunning.
                request.set("running", true)
                model.run(request, true)
            }

            TARGET_DRAFT -> {
                // The draft JSON goes to the core unchanged; an empty string is sent if the extra
                // is missing.
                request.set("route_json", intent.getStringExtra(EXTRA_ROUTE_DRAFT) ?: "")
                model.run(request, false)
            }

            else -> {
                // Any other id names a saved route.
                request.set("route_id", target)
                model.run(request, false)
            }
        }
    }

    /** Builds the test request, or null after marking the offending field. */
    private fun buildRequest(): JsonObject? {
        // All errors are cleared first, so only the field that fails this time is marked.
        binding!!.appLayout.error = null
        binding!!.domainLayout.error = null
        binding!!.ipLayout.error = null
        binding!!.portLayout.error = null

        val app = binding!!.app.text?.toString()?.trim().orEmpty()
        val domainInput = binding!!.domain.text?.toString()?.trim().orEmpty()
            .let { if ("://" in it) Uri.parse(it).host.orEmpty() else it }
            .trimEnd('.')
        // A bracketed IPv6 literal loses its brackets, for example "[::1]" becomes "::1".
        val ipInput = binding!!.ip.text?.toString()?.trim().orEmpty().let {
            if (it.startsWith('[') && it.endsWith(']')) it.substring(1, it.length - 1) else it
        }
        // At least one of app, domain or IP is required; port and network alone are not enough.
        if (app.isEmpty() && domainInput.isEmpty() && ipInput.isEmpty()) {
            showMessage(getString(R.string.route_tester_need_input))
            return null
        }
        if (app.isNotEmpty() && !PackageNameInput.isPackageName(app)) {
            binding!!.appLayout.error = getString(R.string.picker_invalid_package, app)
            return null
        }

        // A typed domain must be a host name, not an IP address; it is sent in punycode.
        var domain = domainInput
        if (domain.isNotEmpty()) {
            if (Hosts.isIpAddress(domain)) {
                binding!!.domainLayout.error = getString(R.string.route_tester_domain_is_ip, domain)
                return null
            }
            domain = Hosts.toAce(domain)
            // An empty result from toAce is treated as a name that could not be converted.
            if (domain.isEmpty()) {
                binding!!.domainLayout.error = getString(R.string.route_tester_bad_domain, domainInput)
                return null
            }
        }

        val ip = ipInput
        if (ip.isNotEmpty() && !Hosts.isIpAddress(ip)) {
            binding!!.ipLayout.error = getString(R.string.route_tester_bad_ip, ip)
            return null
        }
        // toIntOrNull yields null for empty or non-numeric text, and null is not in the range. So
        // "", "abc", "0" and "70000" are all rejected.
        val port = binding!!.port.text.toString().trim().toIntOrNull()
        if (port !in 1..65535) {
            binding!!.portLayout.error = getString(R.string.validation_port)
            return null
        }
        // Fields left empty are sent as empty strings; network is "udp" only when the UDP button
        // is checked.
        return jsonObjectOf(
            "package_name" to app,
            "domain" to domain,
            "ip" to ip,
            "port" to port,
            "network" to if (binding!!.networkUdp.isChecked) "udp" else "tcp",
            "protocol" to model.protocol,
        )
    }

    fun render(state: TestState) {
        // The button is disabled only while a test is running.
        binding!!.test.isEnabled = state != TestState.Busy
        // The spinner shows only while Busy.
        binding!!.progress.isVisible = state == TestState.Busy
        when (state) {
            TestState.Idle -> {}
            TestState.Busy -> showMessage(getString(R.string.connection_test_testing))
            is TestState.NotRunning -> {
                // Reset first so the NotRunning state is not replayed after a rotation, and so the
                // retry's runTest does not see a stale state.
                model.state.value = TestState.Idle
                // Retests against the route the stopped instance used, or the current route when
                // that id is not positive. The list is rebuilt without the running entry once
                // serviceState.connected is false. For example, running route 5 selects and tests
                // route 5.
                refreshTargets(select = state.routeId.takeIf { it > 0 } ?: DataStore.currentRouteId, andTest = true)
            }
            is TestState.Done -> showReply(state.reply)
        }
    }

    private fun showReply(reply: JsonObject) {
        // error_code marks a configuration build failure. Two known codes map to fixed texts; any
        // other code shows the reply's error text.
        val error = reply.string("error_code")
        if (error.isNotEmpty()) {
            showMessage(
                getString(
                    R.string.route_tester_build_failed,
                    when (error) {
                        "route_gone" -> getString(R.string.route_tester_route_gone)
                        "no_profile" -> getString(R.string.route_tester_no_profile)
                        else -> reply.string("error")
                    }
                )
            )
            return
        }
        val result = reply.obj("result")
        // A top-level error, including the one run() synthesizes, wins over the result's own
        // error.
        val testError = reply.string("error").ifEmpty { result.string("error") }
        if (testError.isNotEmpty()) {
            showMessage(getString(R.string.route_tester_failed, testError))
            return
        }
        val origins = reply.array("origins").mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // An unknown or missing kind is labelled as a profile rule.
            val kind = RouteRuleOriginKind.ofId(obj.string("kind")) ?: RouteRuleOriginKind.PROFILE_RULE
            RouteRuleOrigin(kind, obj.int_("rule"), obj.string("name"))
        }
        // Non-string values become "", which outboundLabel treats as missing and replaces with the
        // raw tag.
        val outbounds = reply.obj("outbounds").entries.associate { it.key to (it.value as? String ?: "") }
        showResult(result, RuleNames(origins, outbounds, reply.string("built_with")))
    }

    /** Rule index of a step, or -1 when the reply has none. */
    private fun stepIndex(step: JsonObject): Int =
        if (step.contains("index")) step.int_("index") else -1

    /** "Profile rule N", or the engine rule the core named when no saved rule maps onto this step. */
    private fun ruleLabel(index: Int, rule: String, names: RuleNames): String = when {
        // For example, with three origins, index 1 uses origins[1]. Index 7 with an empty rule
        // becomes "route.rules[7]".
        index in names.origins.indices -> originLabel(names.origins[index])
        rule.isEmpty() -> "route.rules[$index]"
        else -> rule
    }

    private fun originLabel(origin: RouteRuleOrigin): String = when (origin.kind) {
        RouteRuleOriginKind.PROFILE_RULE -> if (origin.name.isEmpty())
            // profileRule counts from 0 and is shown from 1, so rule 0 appears as rule 1.
            getString(R.string.route_tester_rule, origin.profileRule + 1)
        else getString(R.string.route_tester_rule_named, origin.name)

        RouteRuleOriginKind.XRAY_BRIDGE -> getString(R.string.route_tester_xray_bridge)
        RouteRuleOriginKind.SNIFF -> getString(R.string.route_tester_sniff)
        RouteRuleOriginKind.RESOLVE -> getString(R.string.route_tester_resolve)
        RouteRuleOriginKind.DNS_HIJACK -> getString(R.string.route_tester_dns_hijack)
        RouteRuleOriginKind.DNS_INBOUND_REJECT -> getString(R.string.route_tester_dns_in_guard)
        RouteRuleOriginKind.AD_BLOCK -> getString(R.string.route_tester_adblock)
        RouteRuleOriginKind.BLOCK_FINAL -> getString(R.string.route_tester_block_final)
    }

    private fun outboundLabel(target: String, names: RuleNames): String =
        names.outbounds[target]?.takeIf { it.isNotEmpty() } ?: target

    private fun showResult(result: JsonObject, names: RuleNames) {
        val steps = result.array("steps").mapNotNull { it as? JsonObject }
        val action = result.string("action")
        val finalRule = result.bool("is_final")
        // When is_final is false, the last step is taken as the deciding rule and shown in bold.
        // When is_final is true, no rule is named and the headline says the default decided.
        val finalStep = steps.lastOrNull()?.takeIf { !finalRule }
        val finalRuleName = finalStep?.let { ruleLabel(stepIndex(it), it.string("rule"), names) }.orEmpty()

        binding!!.resultCard.setVisibility(View.VISIBLE)

        // The outcome first, then the line that explains it.
        binding!!.headline.text = when (action) {
            // The error step carries the detail.
            "error" -> getString(
                R.string.route_tester_closed,
                steps.lastOrNull()?.string("error")?.takeIf { it.isNotEmpty() }
                    ?: getString(R.string.route_tester_unknown_error)
            )
            "reject" -> if (finalRuleName.isEmpty()) getString(R.string.route_tester_rejected)
                else getString(R.string.route_tester_rejected_by, finalRuleName)

            "hijack-dns" -> if (finalRuleName.isEmpty()) getString(R.string.route_tester_dns)
                else getString(R.string.route_tester_dns_by, finalRuleName)

            else -> {
                // The primary outbound comes first, followed by the chain. For example, "proxy"
                // with chain ["a","b"] gives "proxy → a → b", with each tag replaced by its label.
                val chain = (listOf(result.string("outbound")) + result.array("outbound_chain").strings())
                    .joinToString(" → ") { outboundLabel(it, names) }
                val ruleLabel = if (!finalRule && finalRuleName.isNotEmpty())
                    getString(R.string.route_tester_matched, finalRuleName)
                else getString(R.string.route_tester_default)
                "$chain\n$ruleLabel"
            }
        }

        // The connection as the core saw it.
        val facts = mutableListOf<String>()
        result.string("inbound").takeIf { it.isNotEmpty() }
            ?.let { facts += getString(R.string.route_tester_inbound, it) }
        // A destination starting with ':' (a port with no host) is left out.
        result.string("destination").takeIf { it.isNotEmpty() && !it.startsWith(':') }
            ?.let { facts += getString(R.string.route_tester_destination, it) }
        result.string("domain").takeIf { it.isNotEmpty() }
            ?.let { facts += getString(R.string.route_tester_domain, it) }
        result.array("addresses").strings().takeIf { it.isNotEmpty() }
            ?.let { facts += getString(R.string.route_tester_addresses, it.joinToString(", ")) }
        if (names.builtWith.isNotEmpty())
            facts += getString(R.string.route_tester_built_with, names.builtWith)
        binding!!.summary.text = facts.joinToString("\n")
        binding!!.summary.isVisible = facts.isNotEmpty()

        val skipped = result.array("skipped").map { (it as? Number)?.toInt() ?: -1 }
        binding!!.skipped.isVisible = skipped.isNotEmpty()
        // Rule indices go through ruleLabel with no engine name, so unmapped indices read
        // "route.rules[N]".
        binding!!.skipped.text = if (skipped.isEmpty()) "" else getString(
            R.string.route_tester_skipped,
            skipped.joinToString(", ") { ruleLabel(it, "", names) }
        )

        // Old rows are removed so a new result never mixes with the previous one.
        binding!!.steps.removeAllViews()
        binding!!.stepsTitle.isVisible = steps.isNotEmpty()
        for (step in steps) {
            // Inflated without attaching so that layout params come from the container, then added
            // explicitly below.
            val row = LayoutRouteTesterStepBinding.inflate(layoutInflater, binding!!.steps, false)
            val rule = step.string("rule")
            val index = stepIndex(step)
            row.rule.text = ruleLabel(index, rule, names)
            // The identity check makes sure only the exact deciding step object is bolded.
            row.rule.setTypeface(null, if (step === finalStep) Typeface.BOLD else Typeface.NORMAL)
            row.action.text = actionText(step, names)
            val details = detailsText(step)
            row.details.text = details
            row.details.isVisible = details.isNotEmpty()
            // The raw engine name expands under the readable one when the row is tapped.
            val raw = buildString {
                // For example, index 3 with rule "domain" gives "route.rules[3]: domain", followed
                // by the action detail on a new line.
                append(if (rule.isEmpty()) "route.rules[$index]" else "route.rules[$index]: $rule")
                step.string("action_detail").takeIf { it.isNotEmpty() }?.let { append('\n').append(it) }
            }
            row.raw.text = raw
            row.root.setOnClickListener {
                // Any limit other than unlimited expands on tap; unlimited collapses back to two
                // lines.
                row.raw.maxLines = if (row.raw.maxLines == Int.MAX_VALUE) 2 else Int.MAX_VALUE
            }
            binding!!.steps.addView(row.root)
        }
    }

    /**
     * For route and bypass, the outbound is parsed from the detail; if parsing fails, the bare
     * action name is shown. Unknown actions show their detail, or the action name when the detail
     * is empty.
     */
    private fun actionText(step: JsonObject, names: RuleNames): String {
        val action = step.string("action")
        val detail = step.string("action_detail")
        return when (action) {
            "route", "bypass" -> actionOutbound(action, detail).takeIf { it.isNotEmpty() }
                ?.let {
                    if (action == "route") getString(R.string.route_tester_action_route_to, outboundLabel(it, names))
                    else getString(R.string.route_tester_action_bypass_to, outboundLabel(it, names))
                } ?: action

            "reject" -> getString(R.string.route_tester_action_reject)
            "hijack-dns" -> getString(R.string.route_tester_action_hijack_dns)
            "sniff" -> getString(R.string.route_tester_action_sniff)
            "resolve" -> getString(R.string.route_tester_action_resolve)
            "route-options" -> getString(R.string.route_tester_action_route_options)
            else -> detail.ifEmpty { action }
        }
    }

    /** The action detail carries the outbound as `route(tag)` / `bypass(tag)`, optionally followed by `, options`. */
    private fun actionOutbound(action: String, detail: String): String {
        // For example, action "route" with detail "route(proxy, sniff)" has the prefix and closing
        // parenthesis, so the inner text "proxy, sniff" is cut at the comma to give "proxy". The
        // detail "route(proxy" yields "".
        val prefix = "$action("
        if (!detail.startsWith(prefix) || !detail.endsWith(')')) return ""
        return detail.substring(prefix.length, detail.length - 1).substringBefore(',').trim()
    }

    /** Everything a step says besides its action, one fact per line. */
    private fun detailsText(step: JsonObject): String = buildList {
        step.string("matched").takeIf { it.isNotEmpty() }
            ?.let { add(getString(R.string.route_tester_matched, it)) }
        // A sniff step always adds one line: nothing found, protocol only, or protocol with
        // domain.
        if (step.string("action") == "sniff") {
            val protocol = step.string("protocol")
            val domain = step.string("sniffed_domain")
            add(
                when {
                    protocol.isEmpty() -> getString(R.string.route_tester_found_nothing)
                    domain.isEmpty() -> getString(R.string.route_tester_found_protocol, protocol)
                    else -> getString(R.string.route_tester_found_domain, protocol, domain)
                }
            )
        }
        step.array("addresses").strings().takeIf { it.isNotEmpty() }
            ?.let { add(getString(R.string.route_tester_resolved, it.joinToString(", "))) }
        step.string("error").takeIf { it.isNotEmpty() }
            ?.let { add(getString(R.string.route_tester_error, it)) }
        step.string("note").takeIf { it.isNotEmpty() }
            ?.let { add(it) }
    }.joinToString("\n")

    /**
     * Replaces the whole result card with a single headline and hides the summary, skipped list
     * and steps, so no stale result stays beside the message.
     */
    private fun showMessage(text: String) {
        binding!!.resultCard.setVisibility(View.VISIBLE)
        binding!!.headline.text = text
        binding!!.summary.isVisible = false
        binding!!.skipped.isVisible = false
        binding!!.stepsTitle.isVisible = false
        binding!!.steps.removeAllViews()
    }

    private fun refreshTargets(select: Long? = null, andTest: Boolean = false) {
        lifecycleScope.launch {
            // Routes load on the IO dispatcher; the list and dropdown are then built on the main
            // thread.
            val saved = withContext(Dispatchers.IO) { RouteManager.usable() }
            targets = buildList {
                // The running entry exists only while the service is connected, then the draft,
                // then saved routes.
                if (DataStore.serviceState.connected)
                    add(Target(TARGET_RUNNING, getString(R.string.route_tester_target_running)))
                draftName?.let { add(Target(TARGET_DRAFT, getString(R.string.route_tester_draft, it))) }
                for (profile in saved) add(Target(profile.id, profile.name))
            }
            routeNames = saved.associate { it.id to it.name }
            // An explicit choice wins over the remembered one.
            val wanted = select ?: model.targetId ?: initialTarget()
            // Fallbacks: the wanted id, then the current route, then the first entry that is not
            // the running instance. For example, a remembered TARGET_RUNNING after the service
            // stopped falls to the current route. An empty list leaves targetId null.
            val current = targets.firstOrNull { it.id == wanted }
                ?: targets.firstOrNull { it.id == DataStore.currentRouteId }
                ?: targets.firstOrNull { it.id != TARGET_RUNNING }
            model.targetId = current?.id
            binding!!.target.setAdapter(
                ArrayAdapter(this@RouteTesterActivity, android.R.layout.simple_list_item_1, targets)
            )
            binding!!.target.setText(current?.label.orEmpty(), false)
            updateHeader()
            // Runs only after the selection is stored, so the retry from render tests the newly
            // chosen target.
            if (andTest) runTest()
        }
    }

    /**
     * The draft is tested by default while editing, then a route passed by id, then the running
     * configuration, and otherwise the current route.
     */
    private fun initialTarget(): Long = when {
        draftName != null -> TARGET_DRAFT
        // A missing extra reads as 0, and non-positive ids are ignored.
        intent.getLongExtra(EXTRA_ROUTE_ID, 0) > 0 ->
            intent.getLongExtra(EXTRA_ROUTE_ID, 0)

        DataStore.serviceState.connected -> TARGET_RUNNING
        else -> DataStore.currentRouteId
    }

    private fun updateHeader() {
        // The scope line is shown only for the running target, and the offline hint only for the
        // others.
        val running = model.targetId == TARGET_RUNNING
        binding!!.scope.isVisible = running
        binding!!.offlineHint.isVisible = !running
        if (!running) return
        // Name the configuration when the instance kept its route link.
        val id = RouteManager.runningRouteId()
        val name = routeNames[id]
        // A known id shows the route name, id 0 shows the custom text, and any other id (for
        // example, one missing from the usable routes) shows the plain text.
        binding!!.scope.text = when {
            name != null -> getString(R.string.route_tester_running, name)
            id == 0L -> getString(R.string.route_tester_running_custom)
            else -> getString(R.string.route_tester_running_plain)
        }
    }
}

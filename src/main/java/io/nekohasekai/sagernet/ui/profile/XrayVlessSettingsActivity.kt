/*
 * Drives the editing screen for a VLESS profile whose stream can use several transports, TLS or
 * REALITY, KCP with xdns resolvers, and an xdrive transport backed by a storage service. The init
 * block registers each directly bound field through pbm. readUnboundFromCache and
 * writeUnboundToCache carry the remaining values between the profile cache and the entity: KCP
 * defaults, the resolver list id, and xdrive secrets spread over three credential layouts.
 * bindValidation adds single-field and cross-field rules that read values back from the profile
 * cache. onPreferencesCreated shows and hides categories by network, security and service, and
 * shares its local network and finalmask state with the finalmaskEdited closure that onResume
 * runs. issueKey maps paths of the built config back to preference keys.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.outbound.common.ResolverChecks
import io.nekohasekai.sagernet.outbound.common.XrayChecks
import io.nekohasekai.sagernet.outbound.common.XrayKcp
import io.nekohasekai.sagernet.outbound.common.XrayXDrive
import io.nekohasekai.sagernet.outbound.common.normalizeXrayNetwork
import io.nekohasekai.sagernet.outbound.common.upgradeXrayFinalmask
import io.nekohasekai.sagernet.outbound.common.xrayFinalmaskHasXdns
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.types.XrayVless
import io.nekohasekai.sagernet.outbound.types.XrayVlessChecks
import io.nekohasekai.sagernet.ui.ValidationForm
import io.nekohasekai.sagernet.ui.iplist.ResolverListRow
import io.nekohasekai.sagernet.ui.json.ProfileJson
import io.nekohasekai.sagernet.ui.scan.ScannerUi
import io.nekohasekai.sagernet.validation.CommonChecks
import io.nekohasekai.sagernet.validation.Validation

/**
 * Settings screen for Xray VLESS profiles.
 */
class XrayVlessSettingsActivity : BindingSettingsActivity<XrayVless>() {

    override val preferencesResource = R.xml.xray_vless_preferences

    /**
     * Null until onPreferencesCreated assigns it, so an onResume before that skips the finalmask
     * refresh. Once set, it re-reads the cached finalmask, redraws the resolver rows for the
     * network last picked and refreshes the form.
     */
    private var finalmaskEdited: (() -> Unit)? = null

    /**
     * Registers a cache key for each directly bound field. issueKey later searches pbm.items for
     * these keys, so a field with no registration here can never be named as the target of a
     * config issue.
     */
    init {
        pbm.text("name")
        pbm.text("server")
        pbm.int("serverPort")
        pbm.text("uuid")
        pbm.text("encryption")
        pbm.text("flow")

        pbm.text("streamSetting.network")
        pbm.text("streamSetting.security")
        pbm.text("streamSetting.ws.host")
        pbm.text("streamSetting.ws.path")
        pbm.int("streamSetting.ws.ed")
        pbm.int("streamSetting.ws.heartbeatPeriod")
        pbm.text("streamSetting.ws.headers")
        pbm.text("streamSetting.httpupgrade.host")
        pbm.text("streamSetting.httpupgrade.path")
        pbm.int("streamSetting.httpupgrade.ed")
        pbm.text("streamSetting.httpupgrade.headers")
        pbm.text("streamSetting.grpc.serviceName")
        pbm.text("streamSetting.grpc.authority")
        pbm.bool("streamSetting.grpc.multiMode")

        pbm.text("streamSetting.xhttp.host")
        pbm.text("streamSetting.xhttp.path")
        pbm.text("streamSetting.xhttp.mode")
        pbm.text("streamSetting.xhttp.headers")
        pbm.text("streamSetting.xhttp.xPaddingBytes")
        pbm.bool("streamSetting.xhttp.noGRPCHeader")
        pbm.bool("streamSetting.xhttp.noSSEHeader")
        pbm.text("streamSetting.xhttp.scMaxEachPostBytes")
        pbm.text("streamSetting.xhttp.scMinPostsIntervalMs")
        pbm.int("streamSetting.xhttp.scMaxBufferedPosts")
        pbm.text("streamSetting.xhttp.scStreamUpServerSecs")
        pbm.text("streamSetting.xhttp.maxConcurrency")
        pbm.text("streamSetting.xhttp.maxConnections")
        pbm.text("streamSetting.xhttp.cMaxReuseTimes")
        pbm.text("streamSetting.xhttp.hMaxRequestTimes")
        pbm.text("streamSetting.xhttp.hMaxReusableSecs")
        pbm.int("streamSetting.xhttp.hKeepAlivePeriod")
        pbm.text("streamSetting.xhttp.downloadSettings")

        // Adds one integer field per key of XrayKcp.VALUES. readUnboundFromCache and
        // writeUnboundToCache walk the same map, so the three loops stay in step.
        for ((key, _) in XrayKcp.VALUES) pbm.int("streamSetting.kcp.$key")

        // Newline-separated resolver lines, stored under the resolvers key.
        pbm.text("streamSetting.xdnsResolvers.lines", XDNS_RESOLVERS)

        pbm.text(XDRIVE_SERVICE)
        pbm.text("streamSetting.xdrive.remoteFolder")
        pbm.text(S3_ENDPOINT)
        pbm.text(S3_REGION)
        pbm.text(S3_BUCKET)
        pbm.bool(S3_PATH_STYLE)
        pbm.text("streamSetting.xdrive.frontAddress")
        pbm.int(XDRIVE_FRONT_PORT)
        // The bound tuning keys come from XrayXDrive.TUNING, while the preset summaries come from
        // XDRIVE_TUNING_DEFAULTS. A tuning key needs an entry in both to get a binding and a
        // preset.
        for ((key, _) in XrayXDrive.TUNING) pbm.int("streamSetting.xdrive.$key")

        pbm.text("streamSetting.tls.serverName")
        pbm.text("streamSetting.tls.alpn")
        pbm.text("streamSetting.tls.fingerprint")
        pbm.text("streamSetting.tls.pinnedPeerCertSha256")
        pbm.text("streamSetting.tls.verifyPeerCertByName")
        pbm.text("streamSetting.tls.echConfigList")
        pbm.text("streamSetting.tls.cipherSuites")
        pbm.text("streamSetting.reality.serverName")
        pbm.text("streamSetting.reality.fingerprint")
        pbm.text("streamSetting.reality.password")
        pbm.text("streamSetting.reality.shortId")
        pbm.text("streamSetting.reality.spiderX")

        // XrayMuxBlock also handles the mux validation and view setup, called from bindValidation
        // and onPreferencesCreated.
        XrayMuxBlock.bind(pbm)

        // The reader upgrades a copy of the entity's finalmask before it becomes text, and the
        // writer upgrades the parsed object before assigning it. Both the edited JSON and the
        // saved profile therefore hold the upgraded form.
        jsonObjectText(
            FINALMASK,
            { it.streamSetting.finalmask.copy().apply { upgradeXrayFinalmask() } },
            { value, struct -> value.streamSetting.finalmask = struct.apply { upgradeXrayFinalmask() } },
        )
        // The template spec passes through unchanged in both directions.
        jsonObjectText(XDRIVE_TEMPLATE, { it.streamSetting.xdrive.templateSpec }, { value, struct -> value.streamSetting.xdrive.templateSpec = struct })
    }

    /**
     * Declared after the init block, and Kotlin runs initializers in declaration order, so code in
     * init must not touch this row.
     */
    private val xdnsResolverList = ResolverListRow(XDNS_RESOLVER_LIST)

    // Trimmed cache value, empty when unset.
    private fun cached(key: String) = DataStore.profileCacheStore.getString(key)?.trim().orEmpty()

    // Collects the xdrive secrets from the fields of the selected service.
    private fun secretsFromUi(service: String, fallback: List<String>): List<String> {
        val store = DataStore.profileCacheStore
        // google-drive always yields three entries, blanks included. s3 yields the access and
        // secret keys, plus the session token only when it is not blank; an empty token gives two
        // entries. template yields one entry per non-blank line. Any other service returns a new
        // list holding the fallback entries.
        return when (service) {
            "google-drive" -> GOOGLE_DRIVE_SECRETS.map { store.getString(it).orEmpty().trim() }
            "s3" -> S3_SECRETS.take(2).map { store.getString(it).orEmpty().trim() } +
                store.getString(S3_SECRETS[2]).orEmpty().trim().ifEmpty { null }.let(::listOfNotNull)
            "template" -> store.getString(XDRIVE_SECRETS).orEmpty()
                .split('\n')
                .map(String::trim)
                .filter(String::isNotEmpty)
            else -> ArrayList(fallback)
        }
    }

    override fun createEntity() = XrayVless()

    /**
     * Fills in what the pbm bindings leave out, reading from the same cache that
     * writeUnboundToCache fills.
     */
    override fun readUnboundFromCache(value: XrayVless) {
        // Empty kcp fields fall back to the defaults.
        for ((key, prop) in XrayKcp.VALUES) {
            // Pairs with writeUnboundToCache, which blanks any value equal to its default. A blank
            // KCP field therefore comes back as the default instead of zero.
            if (cached("streamSetting.kcp.$key").isEmpty()) prop.set(value.streamSetting.kcp, XrayKcp.DEFAULTS.getValue(key))
        }
        value.streamSetting.xdnsResolvers.ipListId = xdnsResolverList.read()
        val network = normalizeXrayNetwork(value.streamSetting.network)
        // For any other network the xdrive fields stay as the bindings produced them, untrimmed,
        // and the secrets are not rebuilt from the UI.
        if (network != "xdrive") return
        val xdrive = value.streamSetting.xdrive
        xdrive.service = xdrive.service.trim()
        xdrive.remoteFolder = xdrive.remoteFolder.trim()
        xdrive.s3Endpoint = xdrive.s3Endpoint.trim()
        xdrive.s3Region = xdrive.s3Region.trim()
        xdrive.s3Bucket = xdrive.s3Bucket.trim()
        xdrive.frontAddress = xdrive.frontAddress.trim()
        // Passing the current secrets as the fallback keeps them when the service is outside the
        // three layouts, for example an unlisted value kept by keepUnlistedValue.
        xdrive.secrets = secretsFromUi(xdrive.service, xdrive.secrets)
    }

    override fun writeUnboundToCache(value: XrayVless) {
        val store = DataStore.profileCacheStore
        val secrets = value.streamSetting.xdrive.secrets
        var index = 0
        // Spreads one secrets list over all three layouts at once, so switching the service keeps
        // values in place. For secrets ["a", "b"]: clientId is a, clientSecret is b and
        // refreshToken is empty; the S3 access key is a, the secret key is b and the token is
        // empty; the template text is "a\nb".
        for (key in GOOGLE_DRIVE_SECRETS) store.putString(key, secrets.getOrElse(index++) { "" })
        // Without this reset the S3 loop would start at index 3 and fill every S3 key with a
        // blank.
        index = 0
        for (key in S3_SECRETS) store.putString(key, secrets.getOrElse(index++) { "" })
        store.putString(XDRIVE_SECRETS, secrets.joinToString("\n"))
        // Zero and default values are shown as empty fields.
        listOf(XDRIVE_FRONT_PORT).plus(XrayXDrive.TUNING.map { "streamSetting.xdrive.${it.first}" })
            .forEach { key -> if (store.getString(key)?.trim() == "0") store.putString(key, "") }
        for ((key, prop) in XrayKcp.VALUES) {
            // Blanking defaults lets the field show the default as a summary, and
            // readUnboundFromCache restores it when saving.
            if (prop.get(value.streamSetting.kcp) == XrayKcp.DEFAULTS[key]) store.putString("streamSetting.kcp.$key", "")
        }
        xdnsResolverList.write(value.streamSetting.xdnsResolvers.ipListId)
    }

    /**
     * Single-field checks go through form.bind. Cross-field checks go through form.addRule with
     * the keys they involve, and their lambdas read current values through cached.
     */
    override fun bindValidation(form: ValidationForm) {
        // Host headers only warn.
        for (key in listOf(
            "streamSetting.ws.host",
            "streamSetting.httpupgrade.host",
            "streamSetting.xhttp.host",
            "streamSetting.grpc.authority",
        )) form.bind(key) { CommonChecks.hostHeader(it, false) }.warning()
        // Each header field is checked with headerLines.
        for (key in listOf(
            "streamSetting.ws.headers",
            "streamSetting.httpupgrade.headers",
            "streamSetting.xhttp.headers",
        )) form.bind(key, ::headerLines)
        // 0x7FFFFFFF is the largest signed 32-bit value, so ed must be non-negative and fit in an
        // Int.
        for (key in listOf(
            "streamSetting.ws.ed",
            "streamSetting.httpupgrade.ed",
        )) form.bind(key, Validation.Rules.int(0, 0x7FFFFFFFL))
        // Accepts any non-negative value up to Long.MAX_VALUE.
        form.bind("streamSetting.xhttp.scMaxBufferedPosts", Validation.Rules.int(0, Long.MAX_VALUE))
        // Accepts the full Long range, so negative keep-alive periods pass.
        form.bind("streamSetting.xhttp.hKeepAlivePeriod", Validation.Rules.int(Long.MIN_VALUE, Long.MAX_VALUE))
        for ((key, _) in XrayXDrive.TUNING) form.bind("streamSetting.xdrive.$key", XrayChecks::xrayXDriveTuning)
        form.bind(XDRIVE_FRONT_PORT, XrayChecks::xrayXDriveFrontPort)
        // The rule is tied to every secret key of all three layouts plus the service key. A change
        // to any of them re-runs the secrets check.
        val driveKnownLayout = GOOGLE_DRIVE_SECRETS.toList() + S3_SECRETS + XDRIVE_SECRETS + XDRIVE_SERVICE
        form.addRule(driveKnownLayout) { onXdriveSecrets() }
        form.addRule(listOf(S3_ENDPOINT, XDRIVE_SERVICE)) {
            XrayChecks.xrayXDriveS3Endpoint(cached(XDRIVE_SERVICE), cached(S3_ENDPOINT))
        }
        form.addRule(listOf(S3_REGION, XDRIVE_SERVICE)) {
            XrayChecks.xrayXDriveS3Region(cached(XDRIVE_SERVICE), cached(S3_REGION))
        }
        // The bucket check also depends on path style and endpoint, so all four keys are listed.
        form.addRule(
            listOf(S3_BUCKET, S3_PATH_STYLE, S3_ENDPOINT, XDRIVE_SERVICE),
        ) { onS3Bucket() }
        form.bind("streamSetting.kcp.mtu", XrayChecks::xrayKCPMtu)
        form.bind("streamSetting.kcp.tti", XrayChecks::xrayKCPTti)
        form.bind("streamSetting.kcp.uplinkCapacity", XrayChecks::xrayKCPCapacity)
        form.bind("streamSetting.kcp.downlinkCapacity", XrayChecks::xrayKCPCapacity)
        form.bind("streamSetting.kcp.cwndMultiplier", XrayChecks::xrayKCPCwndMultiplier)
        // The send window is judged against the MTU, so a change to either re-runs this check.
        form.addRule(listOf("streamSetting.kcp.maxSendingWindow", "streamSetting.kcp.mtu")) {
            XrayChecks.xrayKCPMaxSendingWindow(cached("streamSetting.kcp.maxSendingWindow"), cached("streamSetting.kcp.mtu"))
        }
        // Checks each line of the resolver text with ResolverChecks.xdnsLine.
        form.bindLines(XDNS_RESOLVERS, ResolverChecks::xdnsLine)
        xdnsResolverList.bindValidation(form)
        form.addRule(listOf("encryption", "streamSetting.network")) {
            XrayVlessChecks.xrayXDriveEncryption(cached("encryption"), cached("streamSetting.network"))
        }
        XrayMuxBlock.bindValidation(form)
        form.addRule(listOf("multiplex.enabled", "streamSetting.network")) {
            // An unset or non-numeric multiplex.enabled is read as 0.
            XrayVlessChecks.xrayXDriveMux(cached("multiplex.enabled").toIntOrNull() ?: 0, cached("streamSetting.network"))
        }
    }

    /**
     * Builds the secrets with an empty fallback, so for a service outside the three layouts the
     * check sees no secrets.
     */
    private fun onXdriveSecrets(): String {
        val service = cached(XDRIVE_SERVICE)
        return XrayChecks.xrayXDriveSecrets(service, secretsFromUi(service, emptyList()))
    }

    private fun onS3Bucket(): String {
        // An unset path-style flag counts as true.
        val pathStyle = DataStore.profileCacheStore.getBoolean(S3_PATH_STYLE, true)
        return XrayChecks.xrayXDriveS3Bucket(
            cached(XDRIVE_SERVICE),
            cached(S3_BUCKET),
            cached(S3_ENDPOINT),
            pathStyle,
        )
    }

    // Reads the finalmask, stores it back if it was upgraded, and tells whether it has xdns.
    private fun readFinalmask(): Boolean {
        val store = DataStore.profileCacheStore
        val finalmask = JsonInput.parseObject(store.getString(FINALMASK).orEmpty())
        // Writes the text back only when upgradeXrayFinalmask reports a change, so an already
        // current finalmask leaves the cached text as it was.
        if (finalmask.upgradeXrayFinalmask()) store.putString(FINALMASK, ProfileJson.text(finalmask))
        return finalmask.xrayFinalmaskHasXdns()
    }

    // The resolver rows show only for kcp with an xdns finalmask.
    private fun xdnsRow(compat: PreferenceFragmentCompat, network: String, populated: Boolean) {
        // The findResolvers row is hidden together with the two resolver rows.
        setVisible(compat, network == "kcp" && populated, XDNS_RESOLVERS, XDNS_RESOLVER_LIST, "findResolvers")
    }

    override fun onPreferencesCreated(compat: PreferenceFragmentCompat) {
        portInput(compat, "serverPort")
        passwordSummary(compat, "uuid")
        numberInput(
            compat,
            "streamSetting.ws.ed",
            "streamSetting.ws.heartbeatPeriod",
            "streamSetting.httpupgrade.ed",
            "streamSetting.xhttp.scMaxBufferedPosts",
            "streamSetting.xhttp.hKeepAlivePeriod",
        )
        multilineInput(
            compat,
            "streamSetting.ws.headers",
            "streamSetting.httpupgrade.headers",
            "streamSetting.xhttp.headers",
            "streamSetting.tls.alpn",
        )
        presetMenuSummary(compat, "streamSetting.tls.fingerprint", DataStore.utlsFingerprint)
        presetMenuSummary(compat, "streamSetting.reality.fingerprint", DataStore.utlsFingerprint)
        cipherSuitesInput(compat, "streamSetting.tls.cipherSuites", ":")

        XrayMuxBlock.setup(compat)

        // Only the selected transport's categories are shown.
        val wsCategory = compat.findPreference<PreferenceCategory>("xrayWsCategory")
        val httpUpgradeCategory = compat.findPreference<PreferenceCategory>("xrayHttpUpgradeCategory")
        val grpcCategory = compat.findPreference<PreferenceCategory>("xrayGrpcCategory")
        val xhttpCategory = compat.findPreference<PreferenceCategory>("xrayXhttpCategory")
        val xDriveCategory = compat.findPreference<PreferenceCategory>("xrayXDriveCategory")
        val xDriveTuningCategory = compat.findPreference<PreferenceCategory>("xrayXDriveTuningCategory")
        val kcpCategory = compat.findPreference<PreferenceCategory>("xrayKcpCategory")
        val kcpTuningCategory = compat.findPreference<PreferenceCategory>("xrayKcpTuningCategory")
        // network and hasFinalmask are shared by the network menu listener and the finalmaskEdited
        // closure. Either one can redraw the resolver rows using the other's latest value.
        var network = ""
        var hasFinalmask = false
        hasFinalmask = readFinalmask()
        finalmaskEdited = {
            hasFinalmask = readFinalmask()
            xdnsRow(compat, network, hasFinalmask)
            form?.refresh()
        }
        // Every transport category is set on each change, so a network with no category of its own
        // hides them all.
        onMenu(compat, "streamSetting.network") {
            network = it
            wsCategory?.setVisible(it == "ws")
            httpUpgradeCategory?.setVisible(network == "httpupgrade")
            grpcCategory?.setVisible(network == "grpc")
            xhttpCategory?.setVisible(network == "xhttp")
            xDriveCategory?.setVisible(network == "xdrive")
            xDriveTuningCategory?.setVisible(network == "xdrive")
            kcpCategory?.setVisible(network == "kcp")
            kcpTuningCategory?.setVisible(network == "kcp")
            xdnsRow(compat, network, hasFinalmask)
        }

        // A blank KCP field shows its default as the summary, matching the blanking in
        // writeUnboundToCache.
        for ((key, value) in XrayKcp.DEFAULTS) {
            numberInput(compat, "streamSetting.kcp.$key")
            presetTextSummary(compat, "streamSetting.kcp.$key", "", value.toString())
        }
        multilineInput(compat, XDNS_RESOLVERS)
        // A change of the selected resolver list re-runs validation.
        xdnsResolverList.attach(compat) { form?.refresh() }
        ScannerUi.bindFindResolvers(this, compat)
        compat.findPreference<ListPreference>(XDRIVE_SERVICE)?.keepUnlistedValue()
        // The service choice decides which credential rows are shown.
        onMenu(compat, XDRIVE_SERVICE) {
            setVisible(compat, it == "google-drive", *GOOGLE_DRIVE_SECRETS)
            setVisible(compat, it == "s3", S3_ENDPOINT, S3_REGION, S3_BUCKET, S3_PATH_STYLE, *S3_SECRETS)
            setVisible(compat, it == "template", XDRIVE_SECRETS, XDRIVE_TEMPLATE)
            // The front address and port rows are hidden only for "local". Any other value,
            // unlisted ones included, shows them.
            setVisible(compat, it != "local", "streamSetting.xdrive.frontAddress", XDRIVE_FRONT_PORT)
        }
        passwordSummary(compat, *GOOGLE_DRIVE_SECRETS, *S3_SECRETS, XDRIVE_SECRETS)
        multilineInput(compat, XDRIVE_SECRETS)
        presetTextSummary(compat, S3_REGION, "", "us-east-1")
        portInput(compat, XDRIVE_FRONT_PORT)
        presetTextSummary(compat, XDRIVE_FRONT_PORT, "", "443")
        for ((key, default) in XDRIVE_TUNING_DEFAULTS) {
            numberInput(compat, "streamSetting.xdrive.$key")
            presetTextSummary(compat, "streamSetting.xdrive.$key", "", default)
        }
        // Only the category matching the selected security is shown.
        val tlsCategory = compat.findPreference<PreferenceCategory>("xrayTlsCategory")
        val realityCategory = compat.findPreference<PreferenceCategory>("xrayRealityCategory")
        onMenu(compat, "streamSetting.security") {
            tlsCategory?.setVisible(it == "tls")
            realityCategory?.setVisible(it == "reality")
        }

        // Keeps a security value that is not among the list entries instead of dropping it.
        compat.findPreference<ListPreference>("streamSetting.security")?.keepUnlistedValue()

        // A case-insensitive match is canonicalized to the listed value; "none" maps to empty.
        val flowPref = compat.findPreference<ListPreference>("flow")
        // A value that differs only in case from a listed entry is replaced by that entry, and
        // written only when it actually differs. If no entry matches, " None " trims to "None",
        // matches "none" ignoring case and becomes "". Any other unmatched value is kept as it is.
        if (flowPref != null) {
            val host = flowPref.value?.trim().orEmpty()
            val canonical = flowPref.entryValues.firstOrNull { it.toString().equals(host, ignoreCase = true) }?.toString()
            if (canonical != null) { if (canonical != flowPref.value) flowPref.value = canonical } else if (host.equals("none", ignoreCase = true)) {
                flowPref.value = ""
            } else {
                flowPref.keepUnlistedValue()
            }
        }
    }

    override fun onResume() {
        // Runs before super.onResume so that returning from another screen picks up an edited
        // finalmask and redraws the resolver rows.
        finalmaskEdited?.invoke()
        super.onResume()
        // A negative id means the scanner left no resolver list to select for this profile.
        val id = ScannerUi.takeResolverList(DataStore.editingId)
        if (id >= 0L) xdnsResolverList.select(id)
    }

    // Maps a path of the built config to its preference key.
    override fun issueKey(path: String): String? = when (path) {
        "mux" -> "multiplex.enabled"
        "mux.concurrency", "mux.xudpProxyUDP443", "mux.xudpConcurrency", "mux.maxConnections" ->
            "multiplex." + path.removePrefix("mux.")
        "streamSettings.port" -> XDRIVE_FRONT_PORT; "streamSettings.xdriveSettings.s3.endpoint" -> S3_ENDPOINT
        "streamSettings.xdriveSettings.s3.region" -> S3_REGION
        "streamSettings.xdriveSettings.s3.bucket" -> S3_BUCKET
        "streamSettings.xdriveSettings.secrets" -> when (cached(XDRIVE_SERVICE)) {
            "template" -> XDRIVE_SECRETS; "s3" -> S3_SECRETS[0]; else -> GOOGLE_DRIVE_SECRETS[0]

        }; "streamSettings.xdriveSettings.template" -> XDRIVE_TEMPLATE
        "streamSettings.xdnsResolvers" -> XDNS_RESOLVERS; "streamSettings.xdnsResolverList" -> XDNS_RESOLVER_LIST; "id" -> "uuid"
        else -> when {
            // Any path under the finalmask maps to the single finalmask JSON field.
            path.startsWith("streamSettings.finalmask.") -> FINALMASK

            path.startsWith("streamSettings.") -> {
                // The first segment picks a section through XRAY_SECTIONS. "wsSettings.path"
                // becomes "ws.path". An unmapped first segment keeps the path whole, so "network"
                // stays "network".
                val tail = path.removePrefix("streamSettings.").let { p ->
                    val slash = p.substringBefore('.'); val category = XRAY_SECTIONS[slash]
                    if (category == null) p else {
                        var suffix = p.substringAfter('.', "")
                        // For xhttp, "extra." and then "xmux." are stripped, so
                        // "xhttpSettings.extra.xmux.maxConcurrency" becomes
                        // "xhttp.maxConcurrency".
                        if (category == "xhttp") {
                            suffix = suffix.removePrefix("extra.").removePrefix("xmux.")
                            // Every path under downloadSettings, in any letter case, collapses to
                            // the single downloadSettings field.
                            if (suffix.startsWith("downloadSettings", ignoreCase = true)) suffix = "downloadSettings"
                        }
                        "$category.$suffix"
                    }
                }
                // Returns a key only if a pbm binding uses it. Otherwise it returns null, leaving
                // the issue without a field.
                val cache = "streamSetting.$tail"; if (pbm.items.any { it.cacheName == cache }) cache else null
            }

            else -> null
        }
    }

    /**
     * The key constants are shared by bindings, validation rules, visibility toggles and issueKey.
     */
    companion object {
        private const val FINALMASK = "streamSetting.finalmask"
        private const val S3_BUCKET = "streamSetting.xdrive.s3Bucket"
        private const val S3_ENDPOINT = "streamSetting.xdrive.s3Endpoint"
        private const val S3_PATH_STYLE = "streamSetting.xdrive.s3PathStyle"
        private const val S3_REGION = "streamSetting.xdrive.s3Region"
        private const val STREAM = "streamSetting"
        private const val XDNS_RESOLVERS = "streamSetting.xdnsResolvers"
        private const val XDNS_RESOLVER_LIST = "streamSetting.xdnsResolverList"
        private const val XDRIVE_FRONT_PORT = "streamSetting.xdrive.frontPort"
        private const val XDRIVE_SECRETS = "streamSetting.xdrive.secrets"
        private const val XDRIVE_SERVICE = "streamSetting.xdrive.service"
        private const val XDRIVE_TEMPLATE = "streamSetting.xdrive.template"
        /**
         * The array order is the secrets order: secretsFromUi reads the keys in this order,
         * writeUnboundToCache fills them by index, and issueKey points at index 0.
         */
        private val GOOGLE_DRIVE_SECRETS = arrayOf("streamSetting.xdrive.clientId", "streamSetting.xdrive.clientSecret", "streamSetting.xdrive.refreshToken")
        /**
         * The third key, the session token, is the only optional one. secretsFromUi drops it when
         * blank.
         */
        private val S3_SECRETS = arrayOf("streamSetting.xdrive.s3AccessKey", "streamSetting.xdrive.s3SecretKey", "streamSetting.xdrive.s3SessionToken")
        /**
         * These strings are used only as preset summaries for blank tuning fields and are never
         * written to the profile here.
         */
        private val XDRIVE_TUNING_DEFAULTS = listOf(
            "segmentBytes" to "524288",
            "flushIntervalMs" to "20",
            "pollIntervalMs" to "50",
            "maxPollIntervalMs" to "500",
            "eagerWindowMs" to "2000",
            "holeTimeoutMs" to "30000",
            "sessionTtlSeconds" to "300",
            "concurrency" to "8",
        )
        // Xray stream settings section -> preference key segment.
        private val XRAY_SECTIONS = mapOf(
            "tlsSettings" to "tls",
            "realitySettings" to "reality",
            "xhttpSettings" to "xhttp",
            "splithttpSettings" to "xhttp",
            "wsSettings" to "ws",
            "httpupgradeSettings" to "httpupgrade",
            "grpcSettings" to "grpc",
            "kcpSettings" to "kcp",
            "xdriveSettings" to "xdrive",
        )
    }
}

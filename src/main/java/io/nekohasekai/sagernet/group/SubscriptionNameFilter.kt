package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.SubscriptionOptions
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.Outbound
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * User-defined keep/drop rules applied to a fetched subscription: by display
 * name, by protocol type and by country.
 *
 * Patterns are Java regular expressions, matched case-insensitively as a
 * substring ANYWHERE in the entry's display name (so `CN` also catches "cn-gd
 * relay"). Anchor with `^` for a prefix.
 *
 * Semantics: include AND exclude may both be set. A pattern that does not
 * compile is ignored with a warning in the log.
 */
object SubscriptionNameFilter {

    /** Case-insensitive matching, Unicode-aware. */
    private const val FLAGS = Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE

    /** A protocol choosable in the type filter, by its editable label. */
    class Protocol(val id: String, val label: Int, val types: Set<String>)

    /**
     * Ids are what [SubscriptionOptions.typeExclude] stores; [Protocol.types]
     * are the outbound types each one removes.
     */
    val PROTOCOLS = listOf(
        Protocol("shadowsocks", R.string.action_shadowsocks, setOf("shadowsocks")),
        Protocol("vmess", R.string.action_vmess, setOf("vmess")),
        Protocol("vless", R.string.action_vless, setOf("vless", "xrayvless")),
        Protocol("trojan", R.string.action_trojan, setOf("trojan")),
        Protocol("hysteria", R.string.action_hysteria, setOf("hysteria")),
        Protocol("tuic", R.string.action_tuic, setOf("tuic")),
        Protocol("anytls", R.string.action_anytls, setOf("anytls")),
        Protocol("shadowtls", R.string.action_shadowtls, setOf("shadowtls")),
        Protocol("wireguard", R.string.action_wireguard, setOf("wireguard")),
        Protocol("socks", R.string.action_socks, setOf("socks")),
        Protocol("http", R.string.action_http, setOf("http")),
        Protocol("ssh", R.string.action_ssh, setOf("ssh")),
        Protocol("snell", R.string.action_snell, setOf("snell")),
        Protocol("mieru", R.string.action_mieru, setOf("mieru")),
        Protocol("naive", R.string.action_naive, setOf("naive")),
        Protocol("trusttunnel", R.string.action_trusttunnel, setOf("trusttunnel")),
        Protocol("masque", R.string.action_masque, setOf("masque")),
        Protocol("dnstt", R.string.action_dnstt, setOf("dnstt")),
        Protocol("masterdns", R.string.action_masterdns, setOf("masterdns")),
        Protocol("openvpn", R.string.action_openvpn, setOf("openvpn")),
        Protocol("openconnect", R.string.action_openconnect, setOf("openconnect")),
        Protocol("custom", R.string.custom_config, setOf("custom")),
    )

    class Filter(options: SubscriptionOptions, tag: String) {
        private val include = compile(options.nameFilter, tag)
        private val exclude = compile(options.nameExclude, tag)
        private val types = HashSet<String>()
        val countries: CountryRules

        init {
            for (id in options.typeExclude) {
                val protocol = PROTOCOLS.firstOrNull { it.id == id }
                if (protocol == null) {
                    // Unknown ids are logged and skipped.
                    Logs.w("$tag: ${app.getString(R.string.subs_filter_unknown_type, id)}")
                    continue
                }
                // This stores outbound types, not ids: excluding "vless" removes both "vless" and
                // "xrayvless". Duplicate ids are harmless because this is a set.
                types.addAll(protocol.types)
            }
            val unknown = mutableListOf<String>()
            countries = CountryRules.parse(options.countryFilter, unknown)
            // Unrecognised country codes are logged.
            if (unknown.isNotEmpty()) Logs.w(
                "$tag: ${app.getString(R.string.subs_filter_bad_countries, unknown.joinToString(", "))}",
            )
        }

        fun admits(type: String, countryCode: String, displayName: () -> String): Boolean {
            // The type check needs no name; the name is only computed when a name
            // filter is set.
            if (type in types) return false
            // Patterns that failed to compile are null here, so an invalid pattern neither filters
            // nor forces the display name to be built.
            if (include != null || exclude != null) {
                val name = displayName()
                // A name matching both patterns is dropped, since either check alone rejects it.
                // find() matches anywhere in the name, not the whole name.
                exclude?.let { if (it.matcher(name).find()) return false }
                include?.let { if (!it.matcher(name).find()) return false }
            }
            // Country rules are consulted only after the type and name checks have passed.
            return countries.accepts(countryCode)
        }

        // Unknown type ids and invalid patterns add nothing here, so options holding only those
        // leave the filter inactive.
        val active: Boolean
            get() = include != null || exclude != null || types.isNotEmpty() || countries.active

        /**
         * The display name is passed lazily, so it is only built when a name
         * filter is set.
         */
        fun admits(outbound: Outbound, countryCode: String): Boolean =
            admits(outbound.type, countryCode) { outbound.displayName() }

    }

    private fun compile(pattern: String, tag: String): Pattern? {
        val trimmed = pattern.trim()
        // A blank pattern means no filter of that kind, the same outcome as an invalid one but
        // without a warning.
        if (trimmed.isEmpty()) return null
        return try {
            // The trimmed text is compiled, so leading or trailing spaces are never matched
            // literally.
            Pattern.compile(trimmed, FLAGS)
        } catch (e: PatternSyntaxException) {
            // An invalid pattern is ignored, with a warning.
            Logs.w("$tag: ${app.getString(
                R.string.subs_filter_ignored,
                trimmed,
                e.description ?: e.message ?: "",
            )}",
            )
            null
        }
    }

    /** Editor-side validation: null if [pattern] compiles (or is blank). */
    fun error(pattern: String): String? {
        val trimmed = pattern.trim()
        // Trimming and flags are the same as in compile(), so the editor rejects exactly the
        // patterns that would be ignored at fetch time.
        if (trimmed.isEmpty()) return null
        return try {
            Pattern.compile(trimmed, FLAGS)
            null
        } catch (e: PatternSyntaxException) {
            // Falls back to an empty string rather than null, so callers still see a failure.
            e.description ?: e.message ?: ""
        }
    }

}

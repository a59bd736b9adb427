package io.nekohasekai.sagernet.widget

import android.os.SystemClock
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.proto.exitsThroughVpn
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.appHttpClient
import io.nekohasekai.sagernet.ktx.appUserAgent
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.tunnelNetwork
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.ui.test.TestFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Best-effort lookup of the country the connection exits from, kept in memory for the UI.
 */
object ExitIp {

    class Info(val ip: String, val countryCode: String, val country: String, val city: String)

    /** One lookup service: its id, URL and body parser. */
    class Provider(val id: String, val url: String, val parse: (String) -> Info?)

    /**
     * Every id in AUTO_CHAIN must appear here, because the chain is built with first{}, which
     * throws while this object initialises if an id is missing.
     */
    private val PROVIDERS = listOf(
        Provider("ip-api", "http://ip-api.com/json/") e@{ body ->
            val o = JsonInput.parseObjectOrNull(body) ?: return@e null
            if (o.string("status") != "success") return@e null
            normalized(
                o.string("query"),
                o.string("countryCode"),
                o.string("country"),
                o.string("city"),
            )
        },
        Provider("ipwho", "https://ipwho.is/") e@{ body ->
            val o = JsonInput.parseObjectOrNull(body) ?: return@e null
            // Only an explicit false rejects the reply; a reply without the field still goes on to
            // parsing.
            if (o.get("success") == false) return@e null
            normalized(
                o.string("ip"),
                o.string("country_code"),
                o.string("country"),
                o.string("city"),
            )
        },
        Provider("ipinfo", "https://ipinfo.io/json") e@{ body ->
            // Country only as the ISO code; the name fills in from there
            val o = JsonInput.parseObjectOrNull(body) ?: return@e null
            normalized(o.string("ip"), o.string("country"), "", o.string("city"))
        },
        Provider("ipapi-co", "https://ipapi.co/json/") e@{ body ->
            val o = JsonInput.parseObjectOrNull(body) ?: return@e null
            // Only an explicit true rejects the reply; a missing field passes.
            if (o.get("error") == true) return@e null
            normalized(
                o.string("ip"),
                o.string("country_code"),
                o.string("country_name"),
                o.string("city"),
            )
        },
        Provider("ip2location", "https://api.ip2location.io/") e@{ body ->
            val o = JsonInput.parseObjectOrNull(body) ?: return@e null
            if (o.isObject("error")) return@e null
            normalized(
                o.string("ip"),
                o.string("country_code"),
                o.string("country_name"),
                o.string("city_name"),
            )
        },
        Provider("freeipapi", "https://free.freeipapi.com/api/v1/json") e@{ body ->
            val o = JsonInput.parseObjectOrNull(body) ?: return@e null
            normalized(
                o.string("ipAddress"),
                o.string("countryCode"),
                o.string("countryName"),
                o.string("cityName"),
            )
        },
        Provider("cloudflare", "https://www.cloudflare.com/cdn-cgi/trace") e@{ body ->
            // Plain `key=value` lines: `loc` carries the country code, and the name fills in
            // from it, same as `ipinfo`. No city.
            val fields = body.lineSequence()
                .mapNotNull { line ->
                    val i = line.indexOf('=')
                    // i > 0 skips lines with no '=' or with an empty key. The value keeps
                    // everything after the first '=', and for duplicate keys toMap keeps the last
                    // one.
                    if (i > 0) line.substring(0, i).trim() to line.substring(i + 1) else null
                }.toMap()
            normalized(fields["ip"].orEmpty(), fields["loc"].orEmpty(), "", "")
        },
    )

    /**
     * The per-call ceiling is half of CHAIN_BUDGET_MS.
     */
    private const val TIMEOUT_SECONDS = 10L
    private const val MAX_BYTES = 64L * 1024L

    // Order tried when no single provider is chosen
    private val AUTO_CHAIN = listOf("ip2location", "ip-api", "ipwho", "ipinfo", "cloudflare").map { id ->
        PROVIDERS.first { it.id == id }
    }

    private fun client(): OkHttpClient? {
        // Mixed inbound off and no tunnel network: nothing to send the request through
        if (DataStore.mixedInboundDisabled && tunnelNetwork() == null) return null
        return appHttpClient(resolverFromDns = true, callTimeoutSeconds = TIMEOUT_SECONDS)
    }

    /**
     * Country comes only from the code position: a two-letter alpha code, or nothing.
     * `XX`/`T1` carry no flag and count as nothing.
     */
    private fun countryCode(raw: String): String {
        // " us" becomes "US"; "USA", "U1" and "" all become "".
        val code = raw.trim().uppercase()
        return if (
            code.length == 2 && code.all { it in 'A'..'Z' } && code != "XX" && code != "T1"
        ) code else ""
    }

    /**
     * Asks the service chosen in [DataStore.exitLookupProvider], or the auto chain when none
     * matches, until one names a country, [keepGoing] turns false or the budget runs out.
     */
    private fun lookup(keepGoing: () -> Boolean): Info? {
        // The lookup is skipped entirely when exitsThroughVpn holds for the current profile.
        if (exitsThroughVpn(ProfileManager.getProfile(DataStore.currentProfile))) return null
        val client = client() ?: return null
        val chain = DataStore.exitLookupProvider
            .let { id -> PROVIDERS.find { it.id == id } }
            ?.let(::listOf)
            ?: AUTO_CHAIN
        // One time budget for the whole chain
        val deadline = SystemClock.elapsedRealtime() + CHAIN_BUDGET_MS
        for (provider in chain) {
            // Each service gets only what is left of the chain budget. For example, two services
            // that each hit the 10 s call timeout use up the whole 20 s, and no third service is
            // tried.
            val remaining = deadline - SystemClock.elapsedRealtime()
            // keepGoing is checked only between services, so cancelling the job stops the chain
            // before the next request, not during one.
            if (remaining <= 0L || !keepGoing()) break
            // Next service on a malformed answer too: a body that parsed but named no country is
            // a wrong reply exactly like a timeout
            try {
                query(client, provider, remaining)?.let { return it }
                Logs.w("exit IP lookup: ${provider.id} named no country")
            } catch (e: Exception) {
                Logs.w("exit IP lookup: ${provider.id}: ${e.readableMessage}")
            }
        }
        return null
    }

    // A missing country name is filled in from the code; with neither, the answer counts as none
    private fun normalized(ip: String, rawCode: String, rawCountry: String, rawCity: String): Info? {
        val code = countryCode(rawCode)
        val country = rawCountry.trim().ifEmpty { if (code.isEmpty()) "" else TestFormat.countryName(code) }
        // A name without a usable code still counts, for example a reply whose code is "XX" but
        // whose country name is present.
        if (code.isEmpty() && country.isEmpty()) return null
        return Info(ip.trim(), code, country, rawCity.trim())
    }

    private fun query(client: OkHttpClient, provider: Provider, timeoutMs: Long): Info? {
        val request = Request.Builder().url(provider.url)
            .header("User-Agent", appUserAgent())
            .build()
        val call = client.newCall(request)
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS) // per-service ceiling inside the chain budget
        return call.execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            // peekBody reads at most MAX_BYTES (64 * 1024 = 65536 bytes), so a longer body is cut
            // off, most likely fails to parse, and the chain moves on to the next service.
            provider.parse(response.peekBody(MAX_BYTES).string())
        }
    }

    // Memory only, never persisted
    var info: Info? = null
        private set
    var listener: (() -> Unit)? = null

    private var job: Job? = null
    private var generation = 0

    private fun update(value: Info?) {
        info = value
        listener?.invoke()
    }

    /** Drops the answer and any lookup in flight. */
    fun clear() {
        generation++ // a reply already in flight for the old connection must not paint the new one
        job?.cancel()
        job = null
        update(null)
    }

    /**
     * Starts a lookup when the feature is on and nothing is known or in flight yet.
     */
    fun ensure() {
        // Switched off means what it says: no service fires and nothing lingers
        if (!DataStore.exitCountryLookup) {
            clear()
            return
        }
        // A finished lookup that found nothing leaves both null, so the next ensure() tries again.
        if (info != null || job != null) return
        refresh()
    }

    /** True only while a lookup is actually in flight. Distinct from [info]: a finished lookup that
     *  found nothing leaves both null and would otherwise spin forever. */
    val refreshing: Boolean get() = job != null

    /**
     * Restarts the lookup while connected with the feature on; otherwise clears.
     */
    fun refresh() {
        // Outside the Connected state nothing is asked, and any earlier answer is dropped.
        if (DataStore.exitCountryLookup && DataStore.serviceState == BaseService.State.Connected) {
            // Only the newest lookup may report
            job?.cancel()
            val current = ++generation
            job = runOnMainDispatcher {
                val found = withContext(Dispatchers.IO) {
                    try {
                        lookup { isActive }
                    } catch (e: Exception) {
                        Logs.w("exit IP lookup: ${e.readableMessage}")
                        null
                    }
                }
                // A reply that lost the race must not repaint a connection that no longer exists
                if (current != generation) return@runOnMainDispatcher
                // The job handle is cleared only by the newest generation, so a stale lookup never
                // drops the handle of a newer one.
                job = null
                update(found)
            }
            // job is already set here, so listeners see refreshing as true.
            listener?.invoke() // draw the "looking" state before the round trips start
        } else {
            clear()
        }
    }

    // Time budget for the whole chain of services
    private const val CHAIN_BUDGET_MS = 20_000L
}

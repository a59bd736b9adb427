package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.dravotia.mobile.Mobile
import io.dravotia.mobile.ServiceTestHandler
import io.dravotia.mobile.TestRequest

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the core's service checks through the datapath: reachability of the catalog's
 * services plus egress-IP information, streamed per profile.
 */
class ServiceTestRunner(session: TestSession) : LatencySweep(session) {

    override val batchSize = SERVICE_BATCH_SIZE

    /** The definitions accepted by the last successful [prepare]. */
    @Volatile
    private var definitions: ServiceDefinitions.Definitions =
        ServiceDefinitions.Definitions("", ServiceCatalog.EMPTY)

    /** Ids of the services enabled by the user, as of the last successful [prepare]. */
    @Volatile
    private var enabled: List<String> = emptyList()

    /**
     * Prepare the inputs. On a load failure, or when no service is enabled, every profile
     * is reported with the reason and false is returned instead of throwing.
     */
    private suspend fun prepare(ids: List<Long>): Boolean {
        val loaded = withContext(Dispatchers.IO) { ServiceDefinitions.prepare() }
        if (loaded.error.isNotEmpty()) {
            Logs.w("Service check failed: ${loaded.error}")
            report(ids.map { ProbeResult(it, error = loaded.error, record = false) })
            return false
        }

        val enabledIds =
            loaded.catalog.enabled(SettingsRegistry.SERVICE_CHECK_DISABLED.read(DataStore.configurationStore))
        if (enabledIds.isEmpty()) {
            // Nothing selected: every profile is reported with ERROR_NO_SERVICES.
            Logs.w("No services are selected for the service check. Choose them in Settings \u203a Testing.")
            report(ids.map { ProbeResult(it, error = ERROR_NO_SERVICES, record = false) })
            return false
        }
        // These are assigned only on success. A failed prepare keeps the previous values, but
        // every caller returns before using them.
        definitions = loaded
        enabled = enabledIds
        return true
    }

    /**
     * Mutates and returns the same request. It reads definitions and enabled when called, so it
     * must run after a successful prepare.
     */
    private fun filled(request: TestRequest) = request.apply {
        timeoutMs = SERVICE_REQUEST_TIMEOUT_MS
        maxConcurrency = SERVICE_CONCURRENCY
        serviceChecks = definitions.text
        enabled.forEach { addServiceCheck(it) }
    }

    override fun invalid(id: Long, error: String) =
        ProbeResult(id, error = error, record = false)

    override fun report(results: List<ProbeResult>) = session.reportService(results)

    override fun start(
        probe: TestProbe,
        requested: List<ProxyEntity>,
        emit: (ProbeResult) -> Unit,
        done: () -> Unit,
    ) = Mobile.startServiceTest(
        CoreRuntime.platform,
        filled(probe.request()),
        Handler(probe::profileOf, definitions.catalog.categories, emit, done),
    )

    /**
     * Service-checks the given profiles. More than 100 profiles are refused as a whole,
     * each of them reported with the reason.
     */
    suspend fun runChecks(group: List<ProxyEntity>) {
        // The limit is checked before the definitions are loaded. With 101 profiles, all 101 are
        // reported with this error and none is tested.
        if (group.size > 100) {
            Logs.w("A service check can test up to 100 profiles at a time")
            report(group.map {
                ProbeResult(it.id, error = "A service check can test up to 100 profiles at a time", record = false)
            })
            return
        }
        if (!prepare(group.map { it.id })) return
        run(group)
    }

    /**
     * Service-checks the profile of the running core through its own live instance.
     */
    suspend fun runCurrent(running: CoreRuntime.RunningCore?) {
        if (running == null) {
            // No profile is running, so the report uses id 0.
            report(listOf(ProbeResult(0, error = "instance is not running", record = false)))
            return
        }
        val id = running.profileId
        val profile = ProfileManager.getProfile(id)
        // Only an auto-selector is refused. An id with no stored profile still goes on to the
        // check.
        if (profile?.type == "autoselector") {
            report(listOf(ProbeResult(id, error = ERROR_AUTO_SELECTOR, record = false)))
            return
        }
        if (!prepare(listOf(id))) return

        val request = filled(TestRequest())
        val categories = definitions.catalog.categories
        // Starts as a "no result" error, so a core that finishes without calling onResult still
        // reports something. Each onResult replaces it, and the last one wins; the atomic
        // reference makes a value set on the callback thread visible here.
        val result = AtomicReference(ProbeResult(id, error = "no result", record = false))
        try {
            TestTags.holding(listOf("\u0000current")) {
                awaitCore(session) { done ->
                    running.instance.startServiceTest(
                        request,
                        Handler({ id }, categories, result::set, done),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation unwinds instead of being reported as a
            // failed check.
            throw e
        } catch (e: Exception) {
            val message = e.getReadableMessage()
            // Aborted tests are reported with their message but not logged as failures.
            if (!ProxyEntity.isTestAborted(message)) Logs.w("Service check failed: $message")
            result.set(ProbeResult(id, error = message, record = false))
        }
        // The result only counts if the same profile is still running.
        val current = CoreRuntime.running
        // The test took time. If the core stopped or switched profile meanwhile, the result no
        // longer describes that profile and is replaced by "test aborted".
        if (current == null || current.profileId != id) {
            report(listOf(ProbeResult(id, error = "test aborted", record = false)))
            return
        }
        report(listOf(result.get()))
    }

    class Handler(
        private val profileOf: (String) -> Long?,
        private val categories: List<ServiceCatalog.Category>,
        private val emit: (ProbeResult) -> Unit,
        private val done: () -> Unit,
    ) : ServiceTestHandler {

        override fun onResult(tag: String, detailsJson: String?, error: String?) {
            // Parse or emit failures are logged rather than thrown back into the core's callback.
            runCatching {
                // This return leaves onResult itself because runCatching is inline, so nothing is
                // emitted for the tag.
                val id = profileOf(tag) ?: return  // a tag we never issued
                val errorText = error.orEmpty()
                // An aborted test carries no results document.
                val results = if (!ProxyEntity.isTestAborted(errorText)) resultDocument(
                    detailsJson.orEmpty(), errorText, categories,
                    System.currentTimeMillis() / 1000,
                ) else ""
                emit(ProbeResult(id, error = errorText, serviceTestResults = results))
            }.onFailure { Logs.w(it) }
        }

        // Errors from the callback are logged, not thrown.
        override fun onDone() = runCatching(done).onFailure { Logs.w(it) }.let {}
    }

    companion object {
        const val SERVICE_CONCURRENCY = 4

        const val SERVICE_BATCH_SIZE = 25

        /** Per-host request deadline. */
        const val SERVICE_REQUEST_TIMEOUT_MS = 10000

        /**
         * These strings are stored as the error of every profile they apply to.
         */
        const val ERROR_AUTO_SELECTOR = "an auto-selector is not service-checked"

        /** No service is enabled in the settings. */
        const val ERROR_NO_SERVICES = "no services selected"

        /**
         * Builds the persisted service report.
         *
         * Each row is one service check with its status, region and note. The rows' categories
         * are listed in the order of [categories], and a category it does not know is appended
         * by its raw id instead of being dropped.
         */
        fun resultDocument(
            checks: String,
            error: String,
            categories: List<ServiceCatalog.Category>,
            testedAt: Long,
        ): String {
            // Always a JSON document, even for a failed run.
            val results = jsonObjectOf(
                "at" to testedAt,
                "error" to error,
            )
            // A failed run keeps only "at" and "error". It has no "cats", "checks" or "ip" keys.
            if (error.isNotEmpty()) return results.toCompact()

            val root = JsonInput.parseObject(checks)
            val rows = JsonArray()
            val seen = LinkedHashSet<String>()
            for (item in root.array("checks")) {
                // Entries that are not objects are skipped silently.
                val check = item as? JsonObject ?: continue
                val slug = check.string("category")
                seen.add(slug)
                rows.add(jsonObjectOf(
                    "id" to check.string("id"),
                    "name" to check.string("name"),
                    "cat" to slug,
                    "status" to check.string("status"),
                    "region" to check.string("region"),
                    "note" to check.string("note"),
                ))
            }
            // Only the categories whose services actually ran, with their icon.
            val cats = JsonArray().apply {
                // remove is true only the first time, so each known category appears once, in
                // catalog order. Afterwards, seen holds only the unknown slugs, in first-seen
                // order.
                for (category in categories) if (seen.remove(category.id)) {
                    add(jsonObjectOf(
                        "id" to category.id,
                        "name" to category.name,
                        "icon" to category.icon,
                    ))
                }
            }
            // Whatever sorted by none of the loaded categories – forward compatibility.
            for (slug in seen) cats.add(jsonObjectOf(
                "id" to slug,
                "name" to slug,
                "icon" to "",
            ))
            val ip = JsonArray()
            for (item in root.array("ip_info")) {
                val info = item as? JsonObject ?: continue
                val flags = JsonArray()
                for (flag in info.array("flags").strings()) flags.add(flag)
                ip.add(jsonObjectOf(
                    "provider" to info.string("provider"),
                    "ip" to info.string("ip"),
                    "cc" to info.string("country_code"),
                    "asn" to info.string("asn"),
                    "org" to info.string("org"),
                    "type" to info.string("type"),
                    "risk" to info.int("risk_score"),
                    "flags" to flags,
                    "error" to info.string("error"),
                ))
            }

            results["cats"] = cats
            results["checks"] = rows
            results["ip"] = ip
            return results.toCompact()
        }
    }
}

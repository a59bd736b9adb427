/*
 * Prepares scan-test configs from a stored profile. blocker turns the endpoint-source verdict into
 * a user-facing reason. build clones the profile once per target under synthetic negative ids and
 * hands them to ConfigGenerator. validateBase builds one deep copy for validation. Both public
 * entry points check blocker first and return early with its text, and both derive settings and
 * build context from the current route's custom DNS selector. Errors travel as strings, where
 * empty means success.
 */
package io.nekohasekai.sagernet.bg.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.OutboundFactory
import io.nekohasekai.sagernet.outbound.config.ConfigGenerator
import io.nekohasekai.sagernet.outbound.config.TestCandidate
import io.nekohasekai.sagernet.scan.EndpointSources

object ScanTestConfigs {

    /** Synthetic candidate ids are negative, so they never match a stored profile id. */
    private const val SYNTHETIC_ID_BASE = -1_000_000L

    /** Returns a user-facing reason why the profile cannot be scanned, or "" if it can. */
    private fun blocker(proxy: ProxyEntity?): String {
        // Each serverless verdict maps to one string resource, and only None yields the empty
        // string that callers treat as scannable; for a null profile the NoServer message gets an
        // empty type.
        return when (EndpointSources.serverlessReason(proxy)) {
            EndpointSources.Serverless.Missing ->
                app.getString(R.string.endpoint_blocker_missing)
            EndpointSources.Serverless.NoServer ->
                app.getString(R.string.scan_blocker_no_server, proxy?.type ?: "")
            EndpointSources.Serverless.Realm ->
                app.getString(R.string.scan_blocker_realm)
            EndpointSources.Serverless.None -> ""
        }
    }

    private fun deepClone(proxy: ProxyEntity): Outbound? {
        val out = OutboundFactory.newByType(proxy.type)
        // An invalid factory result and a failed JSON parse both yield null, which validateBase
        // reports as a copy failure.
        if (out.invalid) return null
        // Round-trip through JSON so the clone shares no state with the stored profile.
        return if (out.parseFromJson(proxy.outbound.exportToJson().copy())) out else null
    }

    /**
     * Builds one test outbound per target, each a copy of the profile pointed at the target's address.
     * Targets that cannot be pointed are reported by index in `skipped`.
     */
    fun build(proxy: ProxyEntity, targets: List<ScanTestTarget>): ScanTestBuild =
        EndpointSources.scope {
            val blocked = blocker(proxy)
            // A blocked profile returns before any cloning, carrying only the reason.
            if (blocked.isNotEmpty()) return@scope ScanTestBuild(blocked)

            val clones = HashMap<Long, Outbound>()
            val candidateToTarget = HashMap<Long, Int>()
            val candidates = ArrayList<TestCandidate>()
            val skipped = ArrayList<Int>()
            // Ids count down from the base: the first pointed target gets -1000000 and the next
            // gets -1000001, so skipped targets use no id and ids stay distinct.
            var nextId = SYNTHETIC_ID_BASE

            targets.forEachIndexed { index, target ->
                val clone = EndpointSources.cloneWithServer(proxy.type, proxy.outbound, target.address, target.port)
                // A target the clone cannot be pointed at is recorded by its index and gets no
                // candidate.
                if (clone == null) {
                    skipped += index
                    return@forEachIndexed
                }
                clones[nextId] = clone
                candidateToTarget[nextId] = index
                candidates += TestCandidate(nextId)
                nextId -= 1
            }
            // With no targets at all the error is empty; when every target failed to point, it is
            // the cannot-point message.
            if (candidates.isEmpty()) {
                return@scope ScanTestBuild(
                    if (targets.isEmpty()) "" else app.getString(R.string.scan_error_cannot_point),
                    unsupported = skipped,
                )
            }

            // Synthetic ids resolve to the clones; a positive id not among them is loaded from the
            // database and passed through EndpointSources.apply; anything else resolves to null.
            val resolve: (Long) -> Outbound? = { id ->
                clones[id] ?: (id.takeIf { it > 0L }?.let { SagerDatabase.proxyDao.getById(it) }
                    ?.let(EndpointSources::apply))
            }
            val selector = RouteManager.customDns(DataStore.currentRouteId)
            val settings = SettingsMapper.generatorSettings(selector)
            val context: BuildContext = SettingsMapper.buildContext(selector)
            val result = ConfigGenerator(resolve, settings, context).buildScanTest(candidates)
            // A generator failure without error text still becomes an empty error string, paired
            // with the pointing skips.
            if (!result.ok) return@scope ScanTestBuild(result.error ?: "", unsupported = skipped)
            // If the generator produced no outbounds but skipped some candidates, its first skip
            // reason becomes the error.
            if (result.outboundTags.isEmpty() && result.skipped.isNotEmpty()) {
                return@scope ScanTestBuild(result.skipped.values.first(), unsupported = skipped)
            }

            // Map each generated outbound tag back to its target index; -1 if unknown.
            val tagToTarget = result.tagToProfileId.mapValues { (_, id) -> candidateToTarget[id] ?: -1 }
            // Success carries the generated config, the tag map and the indices skipped during
            // pointing.
            ScanTestBuild(error = "", build = result, tagToTarget = tagToTarget, unsupported = skipped)
        }

    /**
     * Checks that a copy of the profile builds for validation; returns "" if valid, otherwise a user-facing error.
     */
    fun validateBase(proxy: ProxyEntity): String {
        val blocked = blocker(proxy)
        if (blocked.isNotEmpty()) return blocked
        val clone = deepClone(proxy)
            ?: return app.getString(R.string.scan_base_copy_failed)
        val selector = RouteManager.customDns(DataStore.currentRouteId)
        // forValidation is set only here, on a copy of the route's build context.
        val context = SettingsMapper.buildContext(selector).copy(forValidation = true)
        val error = EndpointSources.scope {
            // Xray-kind clones use buildXray; every other kind goes through buildChecked.
            val build = if (clone.isXray()) clone.buildXray(context) else clone.buildChecked(context)
            if (!build.ok) return@scope build.error
            // When a member check exists, the clone is offered under the synthetic base id and its
            // first rejection text becomes the error; no check or no rejection gives an empty
            // string.
            SettingsMapper.memberCheck()?.let {
                it.rejected(listOf(SYNTHETIC_ID_BASE to clone), context)?.values?.firstOrNull()
            }.orEmpty()
        }
        if (error.isEmpty()) return ""
        // The detailed reason goes only to the log; the caller gets the generic invalid-profile
        // message.
        Logs.w("Invalid ent ${clone.displayTypeAndName()}: $error")
        return app.getString(R.string.scan_error_profile_invalid)
    }
}

/*
 * Answers a route test request given as JSON and always returns a compact JSON string. test parses
 * the input and dispatches on "running": testRunning queries the live core instance, while
 * testOffline builds a config from a route profile (inline JSON or stored id) using the first
 * proxy that builds and passes it to Mobile.testRoute. Both paths wrap the core's result with rule
 * origins, outbound names and route id. Failures come back as error_code/error, not_running or a
 * plain error object.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.bg.proto.CoreConfigs
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.config.GeneratedConfig
import io.nekohasekai.sagernet.outbound.config.RouteRuleOrigin
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.types.AutoSelector
import io.nekohasekai.sagernet.outbound.types.Custom
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.ui.route.RouteJson
import io.dravotia.mobile.Mobile
import io.dravotia.mobile.RouteTestRequest

object RouteTester {

    /**
     * Counts only proxies that reached buildMain and threw; skipped ids (non-positive, duplicate,
     * missing or unbuildable) do not use up attempts.
     */
    private const val MAX_BUILD_ATTEMPTS = 4

    /**
     * On success both config and profile are set; on failure both are null, and error holds the
     * first build exception's message, or stays empty if no proxy reached buildMain.
     */
    class RuleTestBuild(
        val config: GeneratedConfig?,
        val profile: ProxyEntity?,
        val error: String = "",
    )

    private fun buildRuleTestConfig(profile: RouteProfile): RuleTestBuild {
        // Selected proxy first, then every saved proxy in id order.
        val candidates = sequence {
            // The sequence is lazy, so the group and proxy queries below run only if the selected
            // proxy is skipped or fails to build.
            yield(DataStore.selectedProxy)

            val savedProxyIds = mutableListOf<Long>()
            for (groupId in SagerDatabase.groupDao.allIds()) {
                savedProxyIds.addAll(SagerDatabase.proxyDao.getIdsByGroup(groupId))
            }
            yieldAll(savedProxyIds.sorted())
        }

        var buildAttempts = 0
        var firstBuildError = ""
        val checkedProxyIds = hashSetOf<Long>()
        for (proxyId in candidates) {
            // add returns false for an id already seen, so the selected proxy is not tried again
            // when it reappears among the saved ids.
            if (proxyId <= 0L || !checkedProxyIds.add(proxyId)) {
                continue
            }
            val proxy = SagerDatabase.proxyDao.getById(proxyId) ?: continue
            if (!canBuildRoutes(proxy)) {
                continue
            }

            try {
                return RuleTestBuild(CoreConfigs.buildMain(proxy, profile = profile), proxy)
            } catch (e: Exception) {
                // Only the first failure's message is kept. If proxies A and B both throw, the
                // result reports A's message.
                if (firstBuildError.isEmpty()) firstBuildError = getReadableMessage(e)
            }

            buildAttempts += 1
            // Example: with five buildable proxies that all throw, the loop stops after the fourth
            // and the fifth is never tried.
            if (buildAttempts >= MAX_BUILD_ATTEMPTS) break
        }
        return RuleTestBuild(null, null, firstBuildError)
    }

    private fun canBuildRoutes(entity: ProxyEntity): Boolean {
        val outbound: Outbound = entity.outbound
        // Selector outbounds and custom outbounds holding a full config are never used to build
        // the test config.
        if (outbound.invalid || outbound is AutoSelector) return false
        return !(outbound is Custom && outbound.isFullConfig)
    }

    /**
     * Copies the six request fields from the payload; config is left unset here and is filled in
     * only by testOffline.
     */
    private fun coreRequest(payload: JsonObject): RouteTestRequest {
        val request = RouteTestRequest()
        request.domain = payload.string("domain")
        request.ip = payload.string("ip")
        request.port = payload.int("port")
        request.network = payload.string("network")
        request.protocol = payload.string("protocol")
        request.packageName = payload.string("package_name")
        return request
    }

    private fun response(
        result: JsonObject,
        origins: List<RouteRuleOrigin>,
        outboundNames: Map<String, String>,
        routeId: Long,
        builtWith: String,
    ): String {
        // Every successful reply carries result, origins (kind, rule, name), outbounds keyed by
        // kind, route_id and built_with.
        return jsonObjectOf(
            "result" to result,
            "origins" to JsonArray().also { originList ->
                origins.forEach { origin ->
                    originList.add(
                        jsonObjectOf(
                            "kind" to origin.kind.id,
                            "rule" to origin.profileRule,
                            "name" to origin.name,
                        )
                    )
                }
            },
            "outbounds" to JsonObject().also { names ->
                outboundNames.forEach { (kind, name) -> names.set(kind, name) }
            },
            "route_id" to routeId,
            "built_with" to builtWith,
        ).toCompact()
    }

    private fun failure(code: String, message: String = ""): String =
        jsonObjectOf("error_code" to code, "error" to message).toCompact()

    private fun notRunning(): String = jsonObjectOf("not_running" to true).toCompact()

    const val ERROR_ROUTE_GONE = "route_gone"
    const val ERROR_NO_PROFILE = "no_profile"
    const val ERROR_BUILD = "build"

    private fun testOffline(payload: JsonObject): String {
        val routeJson = payload.string("route_json")
        val profile = if (routeJson.isNotEmpty()) {
            RouteJson.profileFromJson(routeJson)
        } else {
            RouteManager.get(payload.integer("route_id"))
        }?.let { if (it.is_raw) null else it } ?: return failure(ERROR_ROUTE_GONE)
        val build = buildRuleTestConfig(profile)
        val built = build.config
        val builtProfile = build.profile
        if (built == null || builtProfile == null) {
            // An empty error means no proxy reached buildMain, reported as no_profile; otherwise
            // build, with the first exception's message.
            return failure(
                if (build.error.isEmpty()) ERROR_NO_PROFILE else ERROR_BUILD,
                build.error,
            )
        }
        val output = Mobile.testRoute(CoreRuntime.platform, coreRequest(payload).apply {
            config = built.coreConfig
        })
        return response(
            JsonInput.parseObject(output),
            built.routeRuleOrigins,
            built.outboundNames,
            profile.id,
            builtProfile.displayName(),
        )
    }

    private fun testRunning(payload: JsonObject): String {
        // Keeps this snapshot so its instance and route rules can be compared and reported after
        // the test.
        val before = CoreRuntime.running ?: return notRunning()
        val result = JsonInput.parseObject(before.instance.testRoute(coreRequest(payload)))
        // The core may have stopped or been replaced while the test ran.
        val after = CoreRuntime.running ?: return notRunning()
        // Reference comparison: a restarted core counts as not running even if a new instance is
        // up.
        if (after.instance !== before.instance ||
            result.string("error").contains("not running", ignoreCase = true)
        ) {
            return notRunning()
        }
        return response(
            result,
            before.routeRules?.origins ?: emptyList(),
            before.routeRules?.outboundNames ?: emptyMap(),
            before.routeRules?.routeId ?: 0L,
            "",
        )
    }

    fun test(input: String): String {
        // Any exception, including malformed input JSON, is logged and returned as an object with
        // only "error", with no error_code.
        return runCatching {
            val payload = JsonInput.parseObject(input)
            if (payload.bool("running")) testRunning(payload) else testOffline(payload)
        }.getOrElse { error ->
            Logs.w(error)
            jsonObjectOf("error" to getReadableMessage(error)).toCompact()
        }
    }
}

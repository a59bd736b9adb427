/*
 * Carries a snapshot of the running auto selector between the service and the UI as a compact JSON
 * string. toJson writes each field under a snake_case key, with the members nested as an array of
 * objects. parse reads back every key toJson writes, so a status survives the round trip, and it
 * falls back to defaults for keys that are absent.
 */
package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues

/**
 * The running auto selector as the UI sees it. The service sends it as JSON ([toJson]) through
 * `cbAutoSelectorUpdate`; [AutoSelectorClient] reads it back with [parse].
 *
 * [phase] is the app's own step ("measuring" while the members are ranked), [corePhase] the core's
 * ("starting", "probing", …). [measuring] counts the candidates being measured. [selectedPriority]
 * and [Member.priority] are 0-based tier indexes, negative when unknown.
 */
data class AutoSelectorStatus(
    val active: Boolean = false,
    val selectorId: Long = -1L,
    val phase: String = "",
    val measuring: Int = 0,
    val corePhase: String = "",
    val membersTotal: Int = 0,
    val membersProbed: Int = 0,
    val membersAlive: Int = 0,
    val membersCooldown: Int = 0,
    val membersSuspect: Int = 0,
    val membersQualified: Int = 0,
    val suspended: Boolean = false,
    val upstream: Boolean = false,
    val prioritized: Boolean = false,
    val selectedPriority: Int = -1,
    val selectedName: String = "",
    val lastSwitchMs: Long = 0L,
    val probesInFlight: Int = 0,
    val balance: Boolean = false,
    val tierLabels: List<String> = emptyList(),
    val members: List<Member> = emptyList(),
) {

    /** One member as the core last saw it; [tag] is its outbound tag, [name] its profile's name. */
    data class Member(
        val tag: String = "",
        val name: String = "",
        val rank: Int = 0,
        val state: String = "",
        val selected: Boolean = false,
        val qualified: Boolean = false,
        val priority: Int = -1,
        val averageMs: Int = 0,
        val failures: Int = 0,
        val lastOkMs: Long = 0L,
        val lastProbeMs: Long = 0L,
    ) {
        /**
         * Int fields are widened to Long when written; Member.from narrows them back with int.
         */
        fun toJson(): JsonObject = JsonObject().also {
            it["tag"] = tag
            it["name"] = name
            it["rank"] = rank.toLong()
            it["state"] = state
            it["selected"] = selected
            it["qualified"] = qualified
            it["priority"] = priority.toLong()
            it["average_ms"] = averageMs.toLong()
            it["failures"] = failures.toLong()
            it["last_ok_ms"] = lastOkMs
            it["last_probe_ms"] = lastProbeMs
        }

        companion object {
            /**
             * A missing priority becomes -1, the unknown marker, rather than what int returns for
             * an absent key.
             */
            fun from(o: JsonObject) = Member(
                tag = o.string("tag"),
                name = o.string("name"),
                rank = o.int("rank"),
                state = o.string("state"),
                selected = o.bool("selected"),
                qualified = o.bool("qualified"),
                priority = if ("priority" in o) o.int("priority") else -1,
                averageMs = o.int("average_ms"),
                failures = o.int("failures"),
                lastOkMs = o.integer("last_ok_ms"),
                lastProbeMs = o.integer("last_probe_ms"),
            )
        }
    }

    /**
     * Its keys match the ones parse reads one for one, and the object is turned into a string with
     * toCompact.
     */
    fun toJson(): String = JsonObject().also {
        it["active"] = active
        // selectorId is written as is, including the -1 that marks no selector.
        it["selector_id"] = selectorId
        it["phase"] = phase
        it["measuring"] = measuring.toLong()
        it["core_phase"] = corePhase
        it["members_total"] = membersTotal.toLong()
        it["members_probed"] = membersProbed.toLong()
        it["members_alive"] = membersAlive.toLong()
        it["members_cooldown"] = membersCooldown.toLong()
        it["members_suspect"] = membersSuspect.toLong()
        it["members_qualified"] = membersQualified.toLong()
        it["suspended"] = suspended
        it["upstream"] = upstream
        it["prioritized"] = prioritized
        // Written even when negative, so parse keeps -1 distinct from a missing key.
        it["selected_priority"] = selectedPriority.toLong()
        it["selected_name"] = selectedName
        it["last_switch_ms"] = lastSwitchMs
        it["probes_in_flight"] = probesInFlight.toLong()
        it["balance"] = balance
        it["tier_labels"] = JsonValues.stringArray(tierLabels)
        // Each member is nested as its own object in list order, so parse restores the same order.
        it["members"] = JsonArray().also { a -> members.forEach { m -> a.add(m.toJson()) } }
    }.toCompact()

    companion object {
        /** No selector running: what the UI shows before any update and after a reset. */
        @JvmField
        val IDLE = AutoSelectorStatus()

        /** The status [json] holds; [IDLE] when it is not a JSON object. */
        fun parse(json: String): AutoSelectorStatus {
            // No partial status is built: a failed object parse returns the shared IDLE instance.
            val o = JsonInput.parseObjectOrNull(json) ?: return IDLE
            // Absent keys take the reader's defaults, except selector_id and selected_priority,
            // which fall back to -1 like the constructor defaults. Entries in members that are not
            // objects are dropped by mapNotNull.
            return AutoSelectorStatus(
                active = o.bool("active"),
                selectorId = if ("selector_id" in o) o.integer("selector_id") else -1L,
                phase = o.string("phase"),
                measuring = o.int("measuring"),
                corePhase = o.string("core_phase"),
                membersTotal = o.int("members_total"),
                membersProbed = o.int("members_probed"),
                membersAlive = o.int("members_alive"),
                membersCooldown = o.int("members_cooldown"),
                membersSuspect = o.int("members_suspect"),
                membersQualified = o.int("members_qualified"),
                suspended = o.bool("suspended"),
                upstream = o.bool("upstream"),
                prioritized = o.bool("prioritized"),
                selectedPriority = if ("selected_priority" in o) o.int("selected_priority") else -1,
                selectedName = o.string("selected_name"),
                lastSwitchMs = o.integer("last_switch_ms"),
                probesInFlight = o.int("probes_in_flight"),
                balance = o.bool("balance"),
                tierLabels = o.array("tier_labels").strings(),
                members = o.array("members").mapNotNull { (it as? JsonObject)?.let(Member::from) },
            )
        }
    }
}

package io.nekohasekai.sagernet.ui

import android.content.Context
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorStatus

/**
 * Renders auto-selector state into user-facing strings. Builds from the live
 * AutoSelectorStatus snapshot, localized via res (autosel_* strings).
 */
object AutoSelectorTexts {

    /**
     * One-line summary of what [status] means. Null when [status] is not active.
     */
    fun summary(context: Context, status: AutoSelectorStatus, now: Long = System.currentTimeMillis()): String? {
        if (!status.active) return null
        // Measuring is checked before suspension or corePhase, so it overrides every other
        // wording.
        if (status.phase == "measuring") {
            return context.getString(R.string.autosel_status_measuring, status.measuring)
        }
        val total = status.membersTotal
        return when {
            // The upstream variant must come before plain suspended, because both match when
            // upstream is set.
            status.suspended && status.upstream -> context.getString(
                R.string.autosel_status_paused_upstream,
                total,
            )
            status.suspended -> context.getString(R.string.autosel_status_paused, total)
            // Probing with 0 members probed reads as "starting" rather than "0 of N".
            status.corePhase == "starting" ||
                (status.corePhase == "probing" && status.membersProbed == 0) ->
                context.getString(R.string.autosel_status_starting, total)
            status.corePhase == "probing" -> context.getString(
                R.string.autosel_status_probing,
                status.membersProbed,
                total,
            )
            // This comes before the else branch, so no selected member is named while none are
            // working.
            status.membersAlive == 0 -> context.getString(R.string.autosel_status_no_working, total)
            else -> {
                // Tiered wording when the selected member's priority is known;
                // the ago-suffix appears only after a switch.
                val tierPri = status.selectedPriority
                // A negative priority means unknown and falls back to plain wording. Priority is
                // 0-based and shown 1-based, so priority 0 shows as tier 1.
                val core = if (status.prioritized && tierPri >= 0) {
                    context.getString(
                        R.string.autosel_status_on_tier,
                        status.selectedName, tierPri + 1, status.membersAlive, total,
                    )
                } else {
                    context.getString(
                        R.string.autosel_status_on_working,
                        status.selectedName, status.membersAlive, total,
                    )
                }
                // A lastSwitchMs of 0 or less means no switch has happened yet, so the ago suffix
                // is left off.
                if (status.lastSwitchMs <= 0) core
                else core + " · " + context.getString(
                    R.string.autosel_status_switched,
                    ago(context, status.lastSwitchMs, now),
                )
            }
        }
    }

    /**
     * Breakdown of the member health currently feeding the line above —
     * working / coolingdown / under-review / untested counts, whichever
     * categories actually have members. The per-state counts are only
     * included once at least one member has been probed; in-flight checks
     * and the balancing count are added whenever present. Null when
     * inactive, measuring, or there is nothing to show.
     */
    fun detail(context: Context, status: AutoSelectorStatus): String? {
        if (!status.active || status.phase == "measuring") return null
        val total = status.membersTotal
        val parts = mutableListOf<String>()
        if (status.membersProbed > 0) {
            parts += context.getString(R.string.autosel_detail_working, status.membersAlive)
            if (status.membersCooldown > 0) {
                parts += context.getString(R.string.autosel_detail_cooling, status.membersCooldown)
            }
            if (status.membersSuspect > 0) {
                parts += context.getString(R.string.autosel_detail_suspect, status.membersSuspect)
            }
            // For example, 10 total with 7 probed gives 3 untested.
            val untested = total - status.membersProbed
            if (untested > 0) {
                parts += context.getString(R.string.autosel_detail_untested, untested)
            }
        }
        if (status.probesInFlight > 0) {
            parts += context.getString(R.string.autosel_detail_checking, status.probesInFlight)
        }
        if (status.balance) {
            parts += context.getString(R.string.autosel_detail_balancing, status.membersQualified)
        }
        // When no member has been probed, nothing is in flight and balancing is off, there is no
        // detail line.
        if (parts.isEmpty()) return null
        val sep = context.getString(R.string.autosel_list_separator)
        return context.getString(
            R.string.autosel_detail_health,
            total,
            parts.joinToString(separator = sep),
        )
    }

    /**
     * "Xs/m/h/d ago" for an epoch-ms timestamp, with humanised sub-minute,
     * sub-hour, sub-day rendering. Returns "Never" when [timeMs] is 0 or less.
     */
    fun ago(context: Context, timeMs: Long, now: Long = System.currentTimeMillis()): String {
        if (timeMs <= 0) return context.getString(R.string.autosel_never)
        // Integer division truncates. A timestamp in the future gives negative seconds, which
        // falls into "just now".
        val seconds = (now - timeMs) / 1000
        return when {
            seconds < 5L -> context.getString(R.string.autosel_just_now)
            seconds < 60L -> context.getString(R.string.autosel_ago_seconds, seconds)
            // Values are floored, for example 3599s shows 59 minutes and 7199s shows 1 hour.
            seconds < 3600L -> context.getString(R.string.autosel_ago_minutes, seconds / 60)
            seconds < 86400L -> context.getString(R.string.autosel_ago_hours, seconds / 3600)
            else -> context.getString(R.string.autosel_ago_days, seconds / 86400)
        }
    }

    /**
     * Localized label for priority group [i]: the [AutoSelectorStatus.tierLabels]
     * label when one exists, else "Tier N" by position.
     */
    fun tierLabel(context: Context, status: AutoSelectorStatus, i: Int): String =
        status.tierLabels.getOrNull(i) ?: context.getString(R.string.autosel_tier_fallback, i + 1)
}

package io.nekohasekai.sagernet.bg.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.scan.IpListEntry

/**
 * Tracks rescan removals until at least one rescanned IP has passed URL on this run.
 *
 * Family-scoped: for IPv4 the passed-IP gate consults IPv4 hits only (an IPv6 result can't
 * vouch for an IPv4 removal), and same for IPv6. Pending purges fire only within the family
 * that just cleared its own gate.
 *
 * Methods are not internally synchronized.
 */
class RescanRemovals {

    class Family {
        var passed = false
        var pending = ArrayList<IpListEntry>()
        /**
         * Long.MAX_VALUE means nothing is unresolved; minOf keeps the earliest start.
         */
        var unresolvedFrom = Long.MAX_VALUE
    }

    private val v4 = Family()
    private val v6 = Family()

    private fun familyOf(entry: IpListEntry) = if (isV6(entry)) v6 else v4

    fun add(hits: List<IpListEntry>, rescanned: List<IpListEntry>, rescannedFrom: Long) {
        // URL-passed IPs set their family's kill switch.
        hits.forEach { familyOf(it).passed = true }
        rescanned.forEach {
            val family = familyOf(it)
            family.pending += it
            // Once the family has passed, new rescans become removable on the next take, so they
            // don't move the unresolved start. Hits are applied first, so a hit in the same call
            // already counts.
            if (!family.passed) family.unresolvedFrom = minOf(family.unresolvedFrom, rescannedFrom)
        }
    }

    /** Whether any rescanned IP, in either family, has passed URL on this run. */
    fun anyPassed() = v4.passed || v6.passed

    /** Pending-kept log entries, one per family that still has flagged-and-unresolved IPs. */
    fun keptLines(): List<String> {
        // Nothing is reported until some family passes; a family that has passed is taken, not
        // kept.
        if (!anyPassed()) return emptyList()
        return buildList {
            for (family in listOf(v4, v6)) {
                if (!family.passed && family.pending.isNotEmpty()) {
                    val fam = if (family === v6) "IPv6" else "IPv4"
                    add(app.resources.getQuantityString(R.plurals.scan_log_kept, family.pending.size, fam, family.pending.size))
                }
            }
        }
    }

    fun pendingCount() = v4.pending.size + v6.pending.size

    /** Takes the removable batch(es) for every family whose kill switch is set. */
    fun takeRemovable(): List<IpListEntry> {
        val removable = ArrayList<IpListEntry>()
        for (family in listOf(v4, v6)) {
            if (family.passed) {
                removable += family.pending
                // passed stays set, so later rescans in this family become removable on the next
                // call.
                family.pending = ArrayList()
                family.unresolvedFrom = Long.MAX_VALUE
            }
        }
        return removable
    }

    /** Earliest drop start among still-flagged rescanned IPs; [Long.MAX_VALUE] once resolved. */
    fun unresolvedFrom() = minOf(v4.unresolvedFrom, v6.unresolvedFrom)

    /**
     * Whether a purge round would actually delete something in this family: its kill switch is
     * set (or at least one of [hits] falls in this family), AND its pending set is non-empty
     * or at least one of [killed] falls in this family.
     */
    fun wouldRemove(
        hits: List<IpListEntry>,
        killed: List<IpListEntry>,
        v6Family: Boolean,
    ): Boolean {
        val family = if (v6Family) v6 else v4
        // Counting hits here lets a caller preview this round before add records them.
        val tripped = family.passed ||
                hits.any { isV6(it) == v6Family }
        if (!tripped) return false
        return family.pending.isNotEmpty() ||
                killed.any { isV6(it) == v6Family }
    }

    companion object {
        /**
         * Only IPv6 text contains ':', so every other cidr counts as IPv4.
         */
        fun isV6(entry: IpListEntry) = entry.cidr.contains(':')

        /** Whether any entry in [list] belongs to the given family. */
        fun anyOf(list: List<IpListEntry>, v6Family: Boolean) =
            list.any { isV6(it) == v6Family }
    }
}

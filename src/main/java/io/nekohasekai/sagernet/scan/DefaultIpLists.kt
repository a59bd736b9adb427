package io.nekohasekai.sagernet.scan

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import java.security.MessageDigest

/**
 * Built-in IP lists offered to the user one-click. Same [IpList] shape as a downloaded list;
 * the entries come from either the Cloudflare WARP preset ranges or an app-shipped bundled
 * list file. Each is identified by a fixed [IpList.name], so "seed X" is idempotent — it
 * never duplicates.
 */
object DefaultIpLists {

    const val WARP_WIREGUARD_NAME = "Cloudflare WARP (WireGuard)"
    const val WARP_MASQUE_NAME = "Cloudflare WARP (MASQUE)"
    const val IRAN_RESOLVERS_NAME = "Iran DNS resolvers"
    const val RUSSIA_RESOLVERS_NAME = "Russia DNS resolvers"

    class Spec(
        val name: String,
        /** Asset path of a bundled list file, or empty when [cidrs] holds the ranges inline. */
        val asset: String = "",
        val cidrs: List<String>? = null,
    )

    private val specs = listOf(
        Spec(WARP_WIREGUARD_NAME, cidrs = WarpPresets.WIREGUARD_RANGES),
        Spec(WARP_MASQUE_NAME, cidrs = WarpPresets.MASQUE_ENDPOINTS),
        Spec(IRAN_RESOLVERS_NAME, asset = "ip_lists/iran-resolvers.txt"),
        Spec(RUSSIA_RESOLVERS_NAME, asset = "ip_lists/russia-resolvers.txt"),
    )

    /** Build the runtime entries for a spec from inline CIDRs or the bundled asset file. */
    private fun build(spec: Spec): IpList? {
        val entries: List<IpListEntry> = if (spec.cidrs != null) {
            IpListParse.entriesFromCidrs(spec.cidrs, defaultPort = 0)
        } else {
            try {
                app.assets.open(spec.asset)
                    .use { IpListParse.parseIpListText(it.readBytes()).entries }
            } catch (e: Exception) {
                Logs.w("DefaultIpLists: ${spec.asset}", e)
                return null
            }
        }
        /**
         * An empty list is never seeded, so ensure returns -1 for it.
         */
        if (entries.isEmpty()) return null
        return IpList(
            name = spec.name,
            entries = entries,
            entryCount = entries.size,
        )
    }

    /** SHA-256 over the sorted `cidr|port` entry set, so the migration can tell an untouched
     *  seeded list from a user-edited one (differs). */
    private fun digest(entries: List<IpListEntry>): String =
        MessageDigest.getInstance("SHA-256")
            .digest(entries.map { "${it.cidr}|${it.port}" }.sorted().joinToString("\n").toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Replaces default lists that still hold an old seed (matched by entry count and [digest])
     * with the current built-in entries. A list the user has edited (no match) is left untouched.
     * Returns false if any rewrite failed.
     */
    fun migrateListSeedsNov2026(): Boolean {
        // The count and digest are derived from the inline ranges, so they match how IpListParse
        // expands them.
        val oldWireGuard = IpListParse.entriesFromCidrs(
            listOf(
                "162.159.192.0/24", "162.159.195.0/24", "188.114.96.0/22",
                "2606:4700:d0::/64", "2606:4700:d1::/64",
            ),
            defaultPort = 0,
        )
        // (list name, pre-modification entry count, pre-modification digest)
        val seeds = arrayOf(
            Triple(WARP_WIREGUARD_NAME, oldWireGuard.size, digest(oldWireGuard)),
            Triple(
                IRAN_RESOLVERS_NAME,
                7864,
                "0ae3da1934296b6e606414afe5414905872e1ec5ff297aa32d464fcc4568ffcb",
            ),
            Triple(
                RUSSIA_RESOLVERS_NAME,
                958,
                "95373b977b4129332184af6666c877e263c7aeae923e80f9e74a5a165885f78c",
            ),
        )
        var ok = true
        for ((name, count, hash) in seeds) {
            val listId = find(name)
            // A default list that was never seeded is not a failure.
            if (listId < 0) continue
            val entries = IpListsRepo.getEntries(listId)
            // Untouched iff it matches the old seed's digest; anything else = user-modified.
            val untouched = entries.size == count && digest(entries) == hash
            if (!untouched) continue
            val spec = specs.firstOrNull { it.name == name } ?: continue
            val built = build(spec)
            // A failed build or write marks the result false but does not stop the loop, so the
            // remaining seeds are still migrated.
            if (built == null || !IpListsRepo.replaceEntries(listId, built.entries)) ok = false
        }
        return ok
    }

    /**
     * One-time migration of the Cloudflare WARP (MASQUE) default list: the old seed held only
     * the `.1`/`.2` addresses of each /24, so they are replaced by the full 162.159.198.0/24 and
     * 162.159.199.0/24 ranges (minus entries already present), while the list's other entries
     * are kept in place. Idempotent.
     */
    fun migrateWarpMasqueRanges(): Boolean {
        val listId = find(WARP_MASQUE_NAME)
        if (listId < 0) return true // not seeded yet: nothing to migrate
        val oldSeed = setOf("162.159.198.1", "162.159.198.2", "162.159.199.1", "162.159.199.2")
        val entries = IpListsRepo.getEntries(listId)
        // The key includes the port, so the same CIDR with a different port does not count as
        // already present.
        val haveKeys = entries.mapTo(hashSetOf()) { "${it.cidr} ${it.port}" }
        val missing = IpListParse.entriesFromCidrs(listOf("162.159.198.0/24", "162.159.199.0/24"), defaultPort = 0)
            .filter { "${it.cidr} ${it.port}" !in haveKeys }
        // Compute the post-migration entry set and write only if it actually changes.
        var kept = 0
        var removedSeed = false
        val updated = ArrayList<IpListEntry>(entries.size + missing.size)
        for (e in entries) {
            // Only port-0 entries are treated as the old seed. A seed address saved with an
            // explicit port stays in the list.
            if (e.port == 0 && e.cidr in oldSeed) {
                removedSeed = true
                // Only the first old-seed entry is replaced by the missing ranges; later seed
                // entries are dropped, so the new ranges take the position of the old ones.
                if (kept++ == 0) updated += missing // first seed spot = where the ranges go
            } else {
                updated += e
            }
        }
        // A second run finds no seed entries and nothing missing, so it returns without rewriting
        // the list.
        if (!removedSeed && missing.isEmpty()) return true // already migrated or no-op: write nothing
        // If no seed entries are found, the ranges go at the end instead of being placed in the
        // middle of the list.
        if (kept == 0) updated += missing // no seed entries found: append the missing ranges
        return IpListsRepo.replaceEntries(listId, updated)
    }

    /**
     * The runtime entries for a WARP seed — but PREFERRING the user's saved (and possibly edited)
     * default list of that kind, falling back to the built-in ranges only when it has no usable
     * entries.
     */
    fun warpSeeds(masque: Boolean): List<IpListEntry> {
        val id = ensure(if (masque) WARP_MASQUE_NAME else WARP_WIREGUARD_NAME)
        val saved = if (id >= 0) IpListsRepo.getEntries(id) else emptyList()
        if (saved.isNotEmpty()) return saved
        return IpListParse.entriesFromCidrs(
            if (masque) WarpPresets.MASQUE_ENDPOINTS else WarpPresets.WIREGUARD_RANGES,
            defaultPort = 0,
        )
    }

    /** The DB id of the default list, seeding it (idempotent) if it's absent. -1 if it
     *  can't be seeded. */
    fun ensure(name: String): Long {
        // An existing list is returned as is, even if the user has edited it or emptied it.
        find(name).takeIf { it >= 0 }?.let { return it }
        val spec = specs.firstOrNull { it.name == name } ?: return -1L
        val built = build(spec) ?: return -1L
        return if (IpListsRepo.addIpList(built)) built.id else -1
    }

    /**
     * Seeds the built-in default lists, skipping any already present. Returns how many were seeded.
     */
    fun ensureAll(): Int {
        var seeded = 0
        for (spec in specs) {
            // The find check is done first so that only lists created here are counted, not lists
            // that already existed.
            if (find(spec.name) < 0 && ensure(spec.name) >= 0) seeded++
        }
        return seeded
    }

    /** First user list whose name matches a default, or -1 (seed/managed by name). */
    fun find(name: String): Long =
        IpListsRepo.getAllIpLists().firstOrNull { it.role == IpList.Role.User && it.name == name }?.id
            ?: -1L
}

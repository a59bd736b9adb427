package io.nekohasekai.sagernet.database

/**
 * Remembers the DNS servers the user has typed into the settings fields (direct DNS / remote DNS)
 * so they show up as quick-pick options next to the fixed presets. Values that match a preset are
 * not stored in the history.
 */
object DnsServerHistory {
    private const val MAX_ENTRIES = 8

    // Presets shown in the settings fields.
    val REMOTE_PRESETS = listOf(
        "https://8.8.8.8/dns-query",
        "tls://8.8.8.8",
        "tls://1.1.1.1",
        "8.8.8.8",
        "1.1.1.1",
        "https://1.1.1.1/dns-query, https://8.8.8.8/dns-query",
    )
    val DIRECT_PRESETS = listOf(
        "localhost",
        "223.5.5.5",
        "119.29.29.29",
        "178.22.122.100",
        "77.88.8.8",
    )

    /**
     * Pure list-update logic: trims [value], ignores blanks and presets, prepends the
     * new value (most-recent first), moves it to the front when it already exists below the head,
     * and caps the list at [MAX_ENTRIES]. Returns the new list, or null when no change is needed
     * (blank, a preset, or already the most-recent entry).
     */
    fun remember(current: List<String>, presets: List<String>, value: String): List<String>? {
        val v = value.trim()
        // Trimming first means padded input still matches a preset or an existing entry.
        if (v.isEmpty() || v in presets) return null
        // Already the newest entry: returning null spares a store write.
        if (current.firstOrNull() == v) return null
        val result = ArrayList<String>(current.size + 1)
        result.add(v)
        // Drops the older copy, so each value appears only once.
        current.forEach { if (it != v) result.add(it) }
        // With 8 entries stored and a new value added, the oldest is dropped.
        while (result.size > MAX_ENTRIES) result.removeAt(result.size - 1)
        return result
    }

    fun rememberDirect(value: String) {
        remember(DataStore.directDnsHistory, DIRECT_PRESETS, value)?.let {
            DataStore.directDnsHistory = it
        }
    }

    fun rememberRemote(value: String) {
        remember(DataStore.remoteDnsHistory, REMOTE_PRESETS, value)?.let {
            DataStore.remoteDnsHistory = it
        }
    }
}

package io.nekohasekai.sagernet.scan

class IpList(
    var id: Long = -1,
    var name: String = "",
    // id of the related scan, -1 if none
    var relatedTestId: Long = -1,
    var role: Role = Role.User,
    var sourceKind: SourceKind = SourceKind.Manual,
    var source: String = "", // URL for Url sources
    var autoUpdate: Boolean = false,
    var updateInterval: Int = 1440,
    var lastUpdate: Long = 0,
    var lastError: String = "",
    // entries held in memory; see entriesLoaded
    var entries: List<IpListEntry> = emptyList(),
    // number of entries in the list
    var entryCount: Int = 0,
    // true once entries were actually loaded into the object
    var entriesLoaded: Boolean = false,
) {
    enum class Role(val code: Int) {
        User(0),
        ScanResult(1),
        // snapshot taken by a scan — hidden
        ScanSnapshot(2),
        ;

        companion object {
            /**
             * Unknown codes fall back to User instead of failing.
             */
            @JvmStatic
            fun of(code: Int) = entries.firstOrNull { it.code == code } ?: User
        }
    }

    // where the list's entries come from
    enum class SourceKind(val code: Int) {
        Manual(0),
        Url(1),
        ;

        companion object {
            /**
             * Any code other than Url's maps to Manual.
             */
            @JvmStatic
            fun of(code: Int) = if (code == Url.code) Url else Manual
        }
    }

    /**
     * Only snapshots are hidden, and ScanResult lists stay visible.
     */
    fun isHidden(): Boolean = role == Role.ScanSnapshot

    /**
     * A Url source with an empty address is not treated as remote.
     */
    fun isRemote(): Boolean = sourceKind != SourceKind.Manual && source.isNotEmpty()
}

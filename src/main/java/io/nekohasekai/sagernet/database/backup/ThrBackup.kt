package io.nekohasekai.sagernet.database.backup

/**
 * The backup file: one JSON object holding, for each part it carries, the rows of that part's
 * tables (`tables.<name>` = array of column → value objects).
 */
object ThrBackup {

    const val FORMAT = "thrbackup"
    const val VERSION = 1
    const val EXTENSION = ".thrbackup"

    /** Which parts a backup carries; each part is a set of tables, parents first. */
    class Parts(
        val profiles: Boolean,
        val routes: Boolean,
        val settings: Boolean,
        val ipLists: Boolean = false,
    ) {
        fun tables(): List<String> = buildList {
            if (profiles) addAll(PROFILE_TABLES)
            if (routes) addAll(ROUTE_TABLES)
            if (settings) addAll(SETTING_TABLES)
            if (ipLists) addAll(IP_LIST_TABLES)
        }

        fun isEmpty() = !profiles && !routes && !settings && !ipLists

        /** One letter per part, used in WebDAV file names. */
        fun code() = buildString {
            if (profiles) append('p')
            if (routes) append('r')
            if (settings) append('s')
            if (ipLists) append('i')
        }

        companion object {
            fun ofCode(code: String) = Parts('p' in code, 'r' in code, 's' in code, 'i' in code)
        }
    }

    val PROFILE_TABLES = listOf("groups", "profiles")
    val ROUTE_TABLES = listOf("route_profiles", "route_rules")
    val SETTING_TABLES = listOf("settings")
    val IP_LIST_TABLES = listOf("ip_lists", "ip_list_entries")
}

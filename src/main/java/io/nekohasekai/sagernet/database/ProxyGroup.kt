/*
 * Holds one group row and derives views from its stored columns. The sort is rebuilt from an int
 * method and a descending flag, and pinned ids and the custom order are JSON array text decoded on
 * every read. The companion's encoders pair with those reads: pinnedToJson and parsePinned drop
 * repeats, while customOrderToJson and customOrder keep them. Whether the group is a subscription
 * depends only on url, and its shown name falls back to a string resource when blank.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import org.json.JSONArray

/** A group of profiles: a local group, or a subscription when [url] is set. */
@Entity(tableName = "groups")
data class ProxyGroup(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var archive: Boolean = false,
    var skipAutoUpdate: Boolean = false,
    var name: String = "",
    var url: String = "",
    var info: String = "",
    var subLastUpdate: Long = 0L,
    var frontProxyId: Long = -1L,
    var landingProxyId: Long = -1L,
    var columnWidthJson: String = "",
    var scrollLastProfile: Int = -1,
    var autoClearUnavailable: Boolean = false,
    var testSortBy: Int = 0,
    var trafficSortBy: Int = 0,
    var testItemsToShow: Int = 0,
    var typeSortBy: Int = 0,
    var subOptions: SubscriptionOptions = SubscriptionOptions(),
    var subMetadata: SubUserInfo = SubUserInfo(),
    var sortMethod: Int = 0,
    var sortDescending: Boolean = false,
    var displayOrder: Long = 0L,
    var routeId: Long = -1L,
    var importSubRoute: Boolean = false,
    var pinnedJson: String = "[]",
    var showServices: Boolean = true,
    var endpointJson: String = "{}",
    var visibleColumns: Int = 79,
    var customOrderJson: String = "[]",
) {

    /**
     * A url of only spaces counts as no url, so such a group is treated as local.
     */
    val isSubscription: Boolean get() = url.isNotBlank()

    /** What the subscription server reported. */
    val subInfo: SubUserInfo get() = subMetadata

    /**
     * Rebuilt on each read from sortMethod and sortDescending; changing the sort means writing
     * those two fields, not this value.
     */
    val sort: GroupSortAction
        get() = GroupSortAction(GroupSortMethod.of(sortMethod), sortDescending)

    /** Pinned profile ids, in their order at the head of the list. */
    val pinned: List<Long> get() = parsePinned(pinnedJson).toList()

    /**
     * Decoded on each read; unlike pinned, repeats are kept, and unreadable JSON gives an empty
     * list.
     */
    val customOrder: List<Long> get() = parseIds(customOrderJson)

    /** Whether the group keeps its members in the order of its sort. */
    fun keepsSorted(): Boolean = GroupSort.reads(sort.method, SortInput.MEMBERSHIP)

    /** Whether the group's sort depends on [input]. */
    fun sortReads(input: SortInput): Boolean = GroupSort.reads(sort.method, input)

    /**
     * Only changes this object; the new value reaches the database only once the object is written
     * back.
     */
    fun updateVisibleColumns(columns: Int) {
        visibleColumns = columns
    }

    /**
     * A name of only spaces also falls back to the default group string.
     */
    fun displayName(): String = name.ifBlank { app.getString(R.string.group_default) }

    @androidx.room.Dao
    interface Dao {
        fun insert(group: ProxyGroup): Long
        fun update(group: ProxyGroup): Int
        fun insert(groups: List<ProxyGroup>)
        fun allIds(): List<Long>
        fun allGroups(): List<ProxyGroup>
        fun getById(groupId: Long): ProxyGroup?
        fun idsWithPins(): List<Long>
        fun deleteById(groupId: Long): Int
        fun reset()
        fun count(): Long
        fun nextDisplayOrder(): Long
        fun setDisplayOrder(groupId: Long, displayOrder: Long)
        fun pinnedJson(groupId: Long): String?
        fun setPinnedJson(groupId: Long, json: String): Int
        fun setSubscriptionInfo(groupId: Long, lastUpdate: Long, metadataJson: String): Int
        fun setSubscriptionMetadata(groupId: Long, metadataJson: String): Int
        fun setRouteId(groupId: Long, routeId: Long): Int
        fun stopRouteImport(groupId: Long): Int
        fun getCustomOrderJson(groupId: Long): String?
        fun setCustomOrderJson(groupId: Long, json: String): Int
        fun setSort(groupId: Long, method: Int, descending: Boolean): Int
        fun insertDefaultIfEmpty(mainDefaultName: String)
        fun clearFrontProxy(groupId: Long, proxyId: Long): Int
        fun clearLandingProxy(groupId: Long, proxyId: Long): Int
    }

    companion object {

        /**
         * All or nothing: null or blank text, text that is not a JSON array, or any element that
         * cannot be read as a number gives an empty list. For example, "[3,5]" gives [3,5] while
         * "[3,x]" gives [].
         */
        private fun parseIds(json: String?): List<Long> {
            if (json.isNullOrBlank()) return emptyList()
            return try {
                val array = JSONArray(json)
                List(array.length()) { array.getLong(it) }
            } catch (_: Exception) {
                emptyList()
            }
        }

        /** The pinned ids stored as [json], without repeats; unreadable text gives none. */
        @JvmStatic
        fun parsePinned(json: String?): Collection<Long> = LinkedHashSet(parseIds(json))

        /**
         * Repeats are dropped and first places are kept, so [4,2,4] is written as "[4,2]", which
         * parsePinned reads back unchanged.
         */
        @JvmStatic
        fun pinnedToJson(ids: Collection<Long>): String = JSONArray(ids.distinct()).toString()

        /**
         * Writes the order as given, repeats included.
         */
        @JvmStatic
        fun customOrderToJson(order: List<Long>): String = JSONArray(order).toString()
    }
}

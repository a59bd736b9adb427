/*
 * Holds one built auto-select group, where the tag-to-id members map feeds both the id list and
 * the reverse tag lookup.
 */
package io.nekohasekai.sagernet.outbound.config

/**
 * 自动组出站的构建结果。`members` = 成员 tag→id；[rejected] = 被跳过的成员（按 id 索引）及原因；
 * [intervalSec] = 探测间隔（秒）；[tierLabels]/[upstream] 为可选附加信息。
 */
class AutoSelectorBuild(
    @JvmField val groupTag: String,
    @JvmField val selectorId: Long,
    @JvmField val members: Map<String, Long>,
    @JvmField val rejected: Map<Long, String>,
    @JvmField val intervalSec: Int,
    @JvmField val landsOnProxy: Boolean,
    @JvmField val tierLabels: List<String> = emptyList(),
    @JvmField val upstream: Boolean = false,
) {
    /**
     * Builds a new list on every read, in the members map's iteration order.
     */
    val memberIds: List<Long> get() = members.values.toList()
    /**
     * Linear scan; returns null when no member has this id.
     */
    fun tagOf(pathBeanId: Long): String? = members.entries.firstOrNull { it.value == pathBeanId }?.key
}

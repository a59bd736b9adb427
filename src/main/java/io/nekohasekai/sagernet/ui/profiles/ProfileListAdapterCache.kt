package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.ProxyEntity

/**
 * Bounded in-memory cache of loaded profiles; drops the earliest inserted entry once it holds
 * more than 300.
 */
internal class ProfileListAdapterCache : LinkedHashMap<Long, ProxyEntity>(600) {

    /**
     * Checked after each put, so the oldest insertion is evicted and the size drops back to 300.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ProxyEntity>) = size > 300
}

package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.database.ProxyEntity

// Orders profiles by their index in the original candidate list.
class PositionComparator(private val position: Map<Long, Int>) : Comparator<ProxyEntity> {
    /**
     * An id missing from the map compares as null, and null sorts before any index.
     */
    override fun compare(a: ProxyEntity, b: ProxyEntity): Int = compareValues(position[a.id], position[b.id])
}

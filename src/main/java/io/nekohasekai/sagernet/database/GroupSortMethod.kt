/*
 * Enumerates group sort methods and maps integer ids to them by ordinal position.
 */
package io.nekohasekai.sagernet.database

import kotlin.jvm.JvmStatic

/**
 * Reordering entries changes which method each id maps to.
 */
enum class GroupSortMethod {
    RAW,
    BY_TYPE,
    BY_ADDRESS,
    BY_NAME,
    BY_TEST_RESULT,
    BY_ID,
    BY_TRAFFIC,
    BY_SECURITY,
    BY_LATENCY,
    ;

    companion object {
        // Unknown ordinals fall back to RAW.
        @JvmStatic
        fun of(id: Int) = entries.getOrNull(id) ?: RAW
    }
}

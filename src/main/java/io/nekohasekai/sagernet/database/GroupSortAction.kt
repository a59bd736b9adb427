/*
 * Pairs a group sort method with its direction, defaulting to RAW ascending.
 */
package io.nekohasekai.sagernet.database

data class GroupSortAction(
    val method: GroupSortMethod = GroupSortMethod.RAW,
    val descending: Boolean = false,
)

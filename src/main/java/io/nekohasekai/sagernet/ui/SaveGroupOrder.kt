/*
 * Saves the given id list through GroupRepo as the display order.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.GroupRepo

suspend fun saveGroupOrder(
    ids: List<Long>,
) {
    GroupRepo.setDisplayOrder(ids)
}

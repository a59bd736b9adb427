/*
 * Builds one row per group in GroupRepo order, running a separate count query for each group.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.SagerDatabase

suspend fun loadGroupRows(): List<GroupFragment.Row> = GroupRepo.all().map { group ->
    GroupFragment.Row(group, SagerDatabase.proxyDao.countByGroup(group.id))
}

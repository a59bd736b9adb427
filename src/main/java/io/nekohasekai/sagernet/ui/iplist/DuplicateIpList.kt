package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListsRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a list as a new user list, then selects the copy once the lists reload.
 */
internal suspend fun IpListsActivity.duplicateIpList(title: String, list: IpList, name: String) {
    val copy = withContext(Dispatchers.IO) {
        IpListsRepo.copyAsUserList(list.id, name)
    }
    // A null copy means the repository could not copy the list, and nothing gets selected.
    if (copy == null) message(title, getString(R.string.iplist_duplicate_failed))
    else {
        // This is set before the reload request, so the reloaded lists can pick out the copy.
        pendingSelect = copy.id
        reloads.trySend(Unit)
    }
}

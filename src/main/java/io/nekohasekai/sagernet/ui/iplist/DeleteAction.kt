package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListUpdater
import io.nekohasekai.sagernet.scan.IpListsRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Detaches the list, triggers a reload, then deletes it and reschedules updates in the background.
internal suspend fun deleteAction(activity: IpListsActivity, list: IpList) {
  // Detach completes on IO before the reload signal, so the reload no longer sees the list.
  withContext(Dispatchers.IO) { IpListsRepo.detachIpList(list.id) }
  // trySend never suspends; if the channel refuses it, this reload is dropped.
  activity.reloads.trySend(Unit)
  // Rescheduling follows the delete, so it sees the list gone.
  runOnIoDispatcher { IpListsRepo.deleteIpList(list.id, true); IpListUpdater.schedule() }
}

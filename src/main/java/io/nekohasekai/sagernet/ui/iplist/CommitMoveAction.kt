package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpListsRepo

// Persists the new order of the lists.
internal suspend fun commitMoveAction(ids: List<Long>) {
  // The position of each id in the list defines the stored order.
  IpListsRepo.updateIpListsOrder(ids)
}

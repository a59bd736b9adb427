package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.scan.IpListsRepo

/** Copy a list's entries into a user list named [name]. */
internal fun copyAsUserListAction(listId: Long, name: String) =
  IpListsRepo.copyAsUserList(listId, name)

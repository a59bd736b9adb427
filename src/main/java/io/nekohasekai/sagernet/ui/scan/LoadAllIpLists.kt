/*
 * Fetches all IP lists from IpListsRepo inside a suspend call.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.scan.IpListsRepo

private suspend fun loadAllIpLists() = IpListsRepo.getAllIpLists()

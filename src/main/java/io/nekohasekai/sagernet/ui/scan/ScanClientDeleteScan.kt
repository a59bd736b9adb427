package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app

/** Asks the core service to delete a scan. Returns its error text, empty on success, or an
 *  "unreachable" message when the call fails. */
internal suspend fun scanClientDeleteScan(scanId: Long, deleteResultList: Boolean): String = try {
  // A null reply counts as success; only a thrown exception gives the unreachable message.
  CoreServiceClient.call { it.deleteScan(scanId, deleteResultList) } ?: ""
} catch (e: Exception) {
  Logs.w(e)
  app.getString(R.string.scan_error_unreachable)
}

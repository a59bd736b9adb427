package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.ktx.Logs

// Result-list id for the scan, or -1 when the core service call fails.
internal suspend fun scanClientEnsureResultList(scanId: Long): Long = try {
  CoreServiceClient.call { it.ensureScanResultList(scanId) } ?: -1L
} catch (e: Exception) {
  // Errors are logged here, so callers see only the -1.
  Logs.w(e)
  -1L
}

package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.ktx.Logs

/** Scans the core service reports as running; empty when the service can't be reached. */
internal suspend fun scanClientActiveRuns(): List<Any> = try {
  ScanClient.parseArray(CoreServiceClient.call { it.activeScans() } ?: "")
} catch (e: Exception) {
  // Any exception, from the call or the parse, logs and yields an empty list.
  Logs.w(e)
  emptyList()
}

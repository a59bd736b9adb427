package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.json.JsonInput

/**
 * Shared start of a target finder: [block] makes the engine call and we degrade to a visible
 * error when the service is unreachable. Returns the finder id and the reported error.
 */
internal suspend fun scanClientFinder(block: (ICoreService) -> String?): ScanClient.FinderStart = try {
  val o = JsonInput.parseObject(CoreServiceClient.call(block) ?: "")
  ScanClient.FinderStart(o.integer("id"), o.string("error"))
} catch (e: Exception) {
  // A failure in the call or in parsing the reply yields id 0 with the unreachable message, so
  // both look alike.
  Logs.w(e)
  ScanClient.FinderStart(0, app.getString(R.string.scan_error_unreachable))
}

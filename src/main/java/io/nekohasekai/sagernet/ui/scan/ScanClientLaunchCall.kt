package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.ktx.Logs

/** Fire-and-forget engine action; a failure is only logged. */
internal suspend fun scanClientLaunchCall(block: (ICoreService) -> Any?) {
  // runCatching also catches CancellationException, so cancellation here is logged, not rethrown.
  runCatching { CoreServiceClient.call(block) }.exceptionOrNull()?.let { Logs.w(it) }
}

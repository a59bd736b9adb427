/*
 * Calls stopAllScans on the core service with persistPower and logs any failure without rethrowing
 * it.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.ktx.Logs

suspend fun stopAllScansCall(persistPower: Boolean) =
    runCatching { CoreServiceClient.call { it.stopAllScans(persistPower) } }.onFailure(Logs::w)

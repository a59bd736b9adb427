/*
 * Fetches one run's state from the core service as JSON and parses it. It returns null when the
 * call throws or when ScanClient.parse yields nothing.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.outbound.json.JsonInput

suspend fun scanStateCall(id: Long): ScanClient.RunState? =
    try {
        val json = CoreServiceClient.call { it.scanState(id) }
        ScanClient.parse(JsonInput.parseObjectOrNull(json ?: ""))
    } catch (e: Exception) {
        Logs.w(e)
        null
    }

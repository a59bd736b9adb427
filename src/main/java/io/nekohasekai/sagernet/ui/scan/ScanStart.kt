/*
 * Asks the core service to start scan id in the given mode and reads the error and targetsChanged
 * fields from its JSON reply, treating a null reply as an empty string. Any exception is logged
 * and turned into a result carrying the unreachable-service message.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.bg.scan.StartMode
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.json.JsonInput

suspend fun startScanCall(id: Long, mode: StartMode) =
    try {
        val response = CoreServiceClient.call { it.startScan(id, mode.code) }
        val root = JsonInput.parseObject(response ?: "")
        ScanClient.StartResult(
            error = root.string("error"),
            targetsChanged = root.bool("targetsChanged"),
        )
    } catch (e: Exception) {
        Logs.w(e)
        ScanClient.StartResult(app.getString(R.string.scan_error_unreachable))
    }

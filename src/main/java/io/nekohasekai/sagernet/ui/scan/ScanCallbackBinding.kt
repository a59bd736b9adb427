/*
 * Registers the scan callback with the core service and logs any failure. If active was cleared in
 * the meantime, it unregisters the callback again and ignores errors from that undo.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.ktx.Logs
import java.util.concurrent.atomic.AtomicBoolean

fun bindScanCallback(active: AtomicBoolean, binder: ICoreService, callback: ScanCallback) {
    try {
        binder.registerScanCallback(callback)
    } catch (e: Throwable) {
        Logs.w(e)
    }

    // Listening may have stopped while registering; undo the registration then.
    if (!active.get()) {
        try {
            binder.unregisterScanCallback(callback)
        } catch (_: Throwable) {
        }
    }
}

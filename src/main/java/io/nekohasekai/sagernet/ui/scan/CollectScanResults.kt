/*
 * Overlays each non-null scan set using outcome and checked as read at emission time.
 */
package io.nekohasekai.sagernet.ui.scan

internal suspend fun ResolverScanActivity.collectScanResults() {
    ScanClient.results.collect { set ->
        if (set != null) ScanOverlay.apply(model.outcome.value, model.checked.value, set)
    }
}

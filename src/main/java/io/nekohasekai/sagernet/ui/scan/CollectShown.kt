/*
 * Submits every shown emission to the adapter as its entries.
 */
package io.nekohasekai.sagernet.ui.scan

internal suspend fun ResolverScanActivity.collectShown() {
    model.shown.collect { entries -> adapter.submit(entries) }
}

/*
 * Exposes the model's syncFoundCount as an action, returning its result.
 */
package io.nekohasekai.sagernet.ui.scan

internal fun ResolverScanActivity.ScanModel.syncFoundCountAction() = syncFoundCount()

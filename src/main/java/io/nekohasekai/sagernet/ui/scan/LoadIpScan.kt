/*
 * Fetches the scan row whose id is the model's scanId from IpScansRepo.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.scan.IpScansRepo

private suspend fun ResolverScanActivity.ScanModel.loadIpScan() = IpScansRepo.getIpScan(scanId)

/*
 * Hands each non-null row emission to onRow; nulls are ignored.
 */
package io.nekohasekai.sagernet.ui.scan

internal suspend fun ResolverScanActivity.collectRows() {
    model.row.collect { row -> if (row != null) onRow(row) }
}

/*
 * Passes each non-null lists value to showLists; null emissions are skipped.
 */
package io.nekohasekai.sagernet.ui.scan

internal suspend fun ResolverScanActivity.collectLists() {
    model.lists.collect { lists -> if (lists != null) showLists(lists) }
}

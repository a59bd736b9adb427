/*
 * Forwards every results emission to showResults without filtering.
 */
package io.nekohasekai.sagernet.ui.scan

internal suspend fun ResolverScanActivity.collectResults() {
    model.results.collect { results -> showResults(results) }
}

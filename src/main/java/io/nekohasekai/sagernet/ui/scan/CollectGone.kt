/*
 * Finishes the activity once gone turns true; closing stops a second finish.
 */
package io.nekohasekai.sagernet.ui.scan

internal suspend fun ResolverScanActivity.collectGone() {
    model.gone.collect { gone ->
        if (gone && !closing) {
            closing = true
            finish()
        }
    }
}

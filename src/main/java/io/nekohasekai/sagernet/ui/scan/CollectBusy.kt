/*
 * Re-renders the activity on every busy emission, ignoring the emitted value.
 */
package io.nekohasekai.sagernet.ui.scan

internal suspend fun ResolverScanActivity.collectBusy() {
    model.busy.collect { busy -> render() }
}

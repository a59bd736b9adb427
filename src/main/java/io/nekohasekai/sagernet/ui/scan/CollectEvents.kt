/*
 * Shows each channel event; receiveAsFlow delivers every event to just one collector.
 */
package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.flow.receiveAsFlow

internal suspend fun ResolverScanActivity.collectEvents() {
    model.events.receiveAsFlow().collect { event -> show(event) }
}

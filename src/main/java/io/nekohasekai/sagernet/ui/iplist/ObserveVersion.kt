package io.nekohasekai.sagernet.ui.iplist

/** Re-renders the import state each time the model's version changes. */
internal suspend fun IpListsActivity.observeVersion() {
    // This suspends while the flow keeps emitting. Cancel the caller to stop.
    model.version.collect { renderImport() }
}

package io.nekohasekai.sagernet.ui

/**
 * Saves the group when the screen is closed.
 */
suspend fun GroupSettingsActivity.saveOnClose() {
    // Any exception from save reaches the caller uncaught.
    save()
}

/*
 * Delegates to ScanClient.listen, suspending until that call returns.
 */
package io.nekohasekai.sagernet.ui.scan

suspend fun listenOnSubscribersChanged() {
    ScanClient.listen()
}

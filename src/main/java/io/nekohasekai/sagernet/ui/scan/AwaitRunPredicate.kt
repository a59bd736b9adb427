/*
 * True while running, or once a non-null state differs from before.
 */
package io.nekohasekai.sagernet.ui.scan

internal fun awaitRunPredicate(state: ScanClient.RunState?, before: ScanClient.RunState?): Boolean =
    (state?.running == true) || (state != null && state != before)

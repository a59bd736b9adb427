/*
 * Passes screen-state changes to a kicker, dropping the current value so only later changes count.
 */
package io.nekohasekai.sagernet.bg.autoselector

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop

internal suspend fun collectScreenOn(screenOn: MutableStateFlow<Boolean>, run: AutoSelectorRuntime.Run) {
    screenOn.drop(1).collect(ScreenOnKicker(run))
}

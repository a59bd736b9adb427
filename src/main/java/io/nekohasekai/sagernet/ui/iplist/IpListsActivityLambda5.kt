/*
 * Sends a one-argument callback to one of three handlers chosen by classId.
 */
package io.nekohasekai.sagernet.ui.iplist

import kotlinx.coroutines.channels.Channel

// Forwards a single-argument callback to the handler selected by classId.
class IpListsActivityLambda5(val classId: Int, val target: Any) : (Any) -> Any {
  override fun invoke(value: Any): Any = when(classId) {
    0 -> IpListsActivity.onTextResult(target as IpListsActivity, value as String)
    // Id 1 and any other id both expect a set of Long ids; only the target differs, an activity or
    // a channel.
    1 -> IpListsWatchObserver.notifyChanged(target as IpListsActivity, value as Set<Long>)
    else -> ObserveStoredObserver.notifyChanged(target as Channel<Unit>, value as Set<Long>)
  }
}

/*
 * Removes the entry only when ensureWorking returns true; otherwise it does nothing.
 */
package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpListEntry

internal suspend fun entryMenuRemoveSuspend(activity: IpListEditActivity, entry: IpListEntry) {
    if (activity.model.ensureWorking()) {
        activity.model.removeEntry(entry)
    }
}

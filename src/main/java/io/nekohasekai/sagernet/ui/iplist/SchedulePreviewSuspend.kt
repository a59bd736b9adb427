package io.nekohasekai.sagernet.ui.iplist

import java.util.HashSet

// Preview shown while the user is typing.
internal suspend fun schedulePreviewSuspend(
    activity: IpListEditActivity,
    text: String,
    keys: HashSet<String>,
) = activity.preview(text, keys, false)

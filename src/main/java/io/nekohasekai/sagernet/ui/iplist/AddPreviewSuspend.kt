package io.nekohasekai.sagernet.ui.iplist

import java.util.HashSet

// Full preview used when the entries are about to be added.
internal suspend fun addPreviewSuspend(
    activity: IpListEditActivity,
    text: String,
    keys: HashSet<String>,
) = activity.preview(text, keys, true)

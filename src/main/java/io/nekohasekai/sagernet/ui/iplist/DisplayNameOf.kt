package io.nekohasekai.sagernet.ui.iplist

import android.net.Uri

/** The display name of `uri`, as read through the content resolver. */
internal suspend fun IpListsActivity.displayNameOf(uri: Uri): String? =
    IpListsActivity.displayName(contentResolver, uri)

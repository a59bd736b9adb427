package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.backup.WebDavBackup

/**
 * Downloads [entry] from the WebDAV backup location.
 */
fun downloadWebDavBackup(dav: WebDavBackup, entry: WebDavBackup.Entry) = dav.download(entry)

/*
 * Deletes one WebDAV backup entry by forwarding it to dav.delete.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.backup.WebDavBackup

internal fun deleteWebDavEntry(dav: WebDavBackup, entry: WebDavBackup.Entry) = dav.delete(entry)

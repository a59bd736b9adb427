/*
 * Returns the backup entries that dav.list reports, unchanged.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.backup.WebDavBackup

internal fun listWebDavBackups(dav: WebDavBackup): List<WebDavBackup.Entry> {
    return dav.list()
}

/*
 * Room fills this from a query row: a list's columns plus entryCount.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Embedded

data class IpListHeaderRow(
    @Embedded val list: IpListEntity,
    val entryCount: Int,
)

package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * One row of an [IpListEntity]'s entries. Rows are grouped by ([ipListId], [generation]).
 */
@Entity(
    tableName = "ip_list_entry",
    primaryKeys = ["ipListId", "generation", "entryOrder"],
    foreignKeys = arrayOf(
        ForeignKey(
            entity = IpListEntity::class,
            parentColumns = ["id"],
            childColumns = ["ipListId"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        )
    ),
    indices = arrayOf(Index(value = ["ipListId", "generation"]))
)
/**
 * The primary key allows one row per position within each generation, so rows of a new generation
 * never collide with the current ones. The index serves loading one list's generation.
 */
data class IpListEntryEntity(
    var ipListId: Long = 0L,

    /** Generation this row belongs to; see [IpListEntity.entriesGeneration]. */
    var generation: Long = 0L,

    /** Position within the generation. */
    var entryOrder: Long = 0L,

    /** A single IP or a CIDR block. */
    var cidr: String = "",

    var port: Int = 0,

    var latencyMs: Int = 0,
    var lossPct: Int? = null,
)

package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single IP list. Entries are not stored inline here but in [IpListEntryEntity] rows,
 * grouped by generation; [entriesGeneration] names the generation that belongs to this list.
 */
@Entity(
    tableName = "ip_list",
    foreignKeys = arrayOf(
        ForeignKey(
            entity = IpScanEntity::class,
            parentColumns = ["id"],
            childColumns = ["relatedTestId"],
            onDelete = ForeignKey.SET_NULL,
            onUpdate = ForeignKey.CASCADE
        )
    ),
    indices = arrayOf(Index("relatedTestId"), Index("sourceKind"))
)
/**
 * Deleting a list also deletes its entry rows, and a changed id is carried over to them, through
 * the CASCADE key in IpListEntryEntity. The default updateInterval of 1440 minutes is one day.
 * sourceKind is indexed for lookups by kind.
 */
data class IpListEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,

    /** Display name. */
    var name: String = "",

    /** The related test; -1 when there is none. */
    var relatedTestId: Long = -1L,

    var role: Int = 0,

    var sourceKind: Int = 0,

    var source: String = "",

    var autoUpdate: Boolean = false,

    /** Auto update interval in minutes. */
    var updateInterval: Int = 1440,

    var lastUpdate: Long = 0L,

    var lastError: String = "",

    var sortOrder: Int = 0,

    /** Current entry generation, see [IpListEntryEntity.generation]. */
    var entriesGeneration: Long = 0L,

    var createdAt: Long = 0L,
    var updatedAt: Long = 0L,
)

package io.nekohasekai.sagernet.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A one-time job that has run, by [key], with the time it was marked (Unix seconds). */
@Entity(tableName = "markers")
data class MarkerEntity(
    @PrimaryKey var key: String = "",
    @ColumnInfo(name = "marked_at") var markedAt: Long = System.currentTimeMillis() / 1000,
) {

    @androidx.room.Dao
    interface Dao {
        fun get(key: String): MarkerEntity?

        /** Writes the marker, replacing an existing one with the same key. */
        fun put(marker: MarkerEntity)
    }
}

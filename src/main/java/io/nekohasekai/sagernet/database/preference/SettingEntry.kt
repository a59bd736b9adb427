/*
 * Defines the Room row for the settings table and the queries used to read and write it. Since the
 * key is the primary key, each key has at most one row.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** One setting: its key and its value as text. */
@Entity(tableName = "settings")
data class SettingEntry(
    @PrimaryKey var key: String = "",
    var value: String = "",
) {

    @androidx.room.Dao
    interface Dao {
        /** Writes the entry, replacing the value of an existing key. */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun put(entry: SettingEntry)
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun putAll(entries: List<SettingEntry>)
        /**
         * Returns null when no row has this key.
         */
        @Query("SELECT value FROM settings WHERE `key` = :key")
        fun get(key: String): String?
        @Query("DELETE FROM settings WHERE `key` = :key")
        fun delete(key: String): Int
        /**
         * Returns every row sorted by key.
         */
        @Query("SELECT * FROM settings ORDER BY `key`")
        fun all(): List<SettingEntry>
        /**
         * Returns how many rows were removed.
         */
        @Query("DELETE FROM settings")
        fun reset(): Int
    }
}

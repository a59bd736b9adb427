package io.nekohasekai.sagernet.database.preference

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One setting: its key and its value as text. */
@Entity(tableName = "settings")
data class SettingEntry(
    @PrimaryKey var key: String = "",
    var value: String = "",
) {

    @androidx.room.Dao
    interface Dao {
        /** Writes the entry, replacing the value of an existing key. */
        fun put(entry: SettingEntry)
        fun putAll(entries: List<SettingEntry>)
        fun get(key: String): String?
        fun delete(key: String): Int
        fun all(): List<SettingEntry>
        fun reset(): Int
    }
}

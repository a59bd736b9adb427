package io.nekohasekai.sagernet.database

import androidx.room.Room
import androidx.room.RoomDatabase
import io.nekohasekai.sagernet.database.preference.SettingEntry
import io.nekohasekai.sagernet.ktx.app

/**
 * The app's database (schema version 22). Its implementation is [SagerDatabase_Impl], which Room
 * finds by name when [instance] is built.
 */
abstract class SagerDatabase : RoomDatabase() {

    abstract fun groupDao(): ProxyGroup.Dao
    abstract fun proxyDao(): ProxyEntity.Dao
    abstract fun routeDao(): RouteDao
    abstract fun settingsDao(): SettingEntry.Dao
    abstract fun markerDao(): MarkerEntity.Dao
    abstract fun ipListDao(): IpListDao
    abstract fun ipScanDao(): IpScanDao

    companion object {
        const val DATABASE_NAME = "sager_net.db"

        @Volatile
        private var opened: Pair<Any, SagerDatabase>? = null

        /**
         * Opened on first use, once per application object (a test's new application gets its
         * own). Settings are read from the main thread (preference screens), so main-thread
         * queries are allowed. The builder stays in Android compatibility mode (no driver),
         * because some writers use [openHelper] directly.
         */
        val instance: SagerDatabase
            get() {
                val owner = app
                opened?.let { if (it.first === owner) return it.second }
                return synchronized(this) {
                    opened?.takeIf { it.first === owner }?.second ?: Room.databaseBuilder(
                        owner, SagerDatabase::class.java, DATABASE_NAME
                    ).allowMainThreadQueries().build().also { opened = owner to it }
                }
            }

        val groupDao get() = instance.groupDao()
        val proxyDao get() = instance.proxyDao()
        val routeDao get() = instance.routeDao()
        val settingsDao get() = instance.settingsDao()
        val markerDao get() = instance.markerDao()
        val ipListDao get() = instance.ipListDao()
        val ipScanDao get() = instance.ipScanDao()
    }
}

package io.nekohasekai.sagernet.database

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.room.migration.Migration

// The automatic steps SagerDatabase_Impl lists. Their schema changes are not part of the sources;
// a file this old has no path to version 22 either, since the manual steps 9→12 and 17→22 are
// missing too, so Room never runs these on the way to the current schema.

class SagerDatabase_AutoMigration_8_9_Impl : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class SagerDatabase_AutoMigration_12_13_Impl : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class SagerDatabase_AutoMigration_13_14_Impl : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class SagerDatabase_AutoMigration_14_15_Impl : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class SagerDatabase_AutoMigration_15_16_Impl : Migration(15, 16) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class SagerDatabase_AutoMigration_16_17_Impl : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

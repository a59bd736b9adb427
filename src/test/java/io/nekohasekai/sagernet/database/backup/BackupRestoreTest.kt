/*
 * Round-trips a group, two profiles and one setting through BackupExport and BackupRestore. It
 * also checks that input which is not a backup loads as null. The export selects profiles and
 * settings only. All three tables are emptied before the restore, so everything read afterwards
 * must come from the stream.
 */
package io.nekohasekai.sagernet.database.backup

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.SettingEntry
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {

    @Test
    fun backupOfProfilesAndSettingRestoresIntoEmptiedDatabase() {
        // The database outlives a test in this JVM: start from empty tables.
        SagerDatabase.proxyDao.reset()
        SagerDatabase.groupDao.reset()
        val group = SagerDatabase.groupDao.insert(ProxyGroup(name = "g"))
        SagerDatabase.proxyDao.addProxy(ProxyEntity(type = "socks", name = "one", groupId = group, outboundJson = "{\"server\":\"a\"}"))
        SagerDatabase.proxyDao.addProxy(ProxyEntity(type = "http", name = "two", groupId = group))
        SagerDatabase.settingsDao.put(SettingEntry("logFontSize", "12"))
        val out = ByteArrayOutputStream()
        // Routes and IP lists are left out of this export.
        BackupExport.write(BackupExport.Selection(profiles = true, routes = false, settings = true, ipLists = false), out)

        SagerDatabase.proxyDao.reset()
        SagerDatabase.groupDao.reset()
        SagerDatabase.settingsDao.reset()
        // The setting is really gone, so reading it after the restore proves the restore wrote it.
        assertNull(SagerDatabase.settingsDao.get("logFontSize"))

        val loaded = BackupRestore.load(out.toByteArray().inputStream())!!
        // The parts ask for everything, including IP lists, yet the restore reports only what the
        // backup holds: profiles and settings.
        val restored = BackupRestore.restore(loaded, ThrBackup.Parts(true, true, true, ipLists = true))

        assertEquals(listOf(BackupRestore.Choice.PROFILES, BackupRestore.Choice.SETTINGS), restored)
        val profiles = SagerDatabase.proxyDao.getAll().sortedBy { it.name }
        assertEquals(listOf("one", "two"), profiles.map { it.name })
        assertEquals("{\"server\":\"a\"}", profiles[0].outboundJson)
        // Both profiles keep the group id they had when exported.
        assertEquals(listOf(group, group), profiles.map { it.groupId })
        assertEquals("12", SagerDatabase.settingsDao.get("logFontSize"))
    }

    @Test
    fun notABackupLoadsAsNull() {
        // JSON with a different format value is rejected the same way as text that is not JSON at
        // all.
        assertNull(BackupRestore.load("{\"format\":\"other\"}".byteInputStream()))
        assertNull(BackupRestore.load("garbage".byteInputStream()))
    }
}

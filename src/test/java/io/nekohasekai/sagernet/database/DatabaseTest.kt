package io.nekohasekai.sagernet.database

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Test
    fun settingIsSavedAndReadBack() {
        DataStore.subAutoUpdate = 45
        DataStore.directDnsHistory = listOf("a", "b")
        assertEquals(45, DataStore.subAutoUpdate)
        assertEquals(listOf("a", "b"), DataStore.directDnsHistory)
        assertEquals("45", SagerDatabase.settingsDao.get("subAutoUpdate"))
    }
}

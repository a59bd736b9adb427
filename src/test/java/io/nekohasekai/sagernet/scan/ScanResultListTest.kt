/*
 * Saves a resolver scan's result list as a user list. The scan is added, ensureResultList returns
 * its result list id, two entries are written, and copyAsUserList makes a named copy with the User
 * role.
 */
package io.nekohasekai.sagernet.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanResultListTest {

    @Test
    fun savingScanResultsAsList() {
        val scan = IpScansRepo.newIpScan(IpScan.Kind.Resolver).apply { name = "scan" }
        assertTrue(IpScansRepo.addIpScan(scan))
        val resultId = IpScansRepo.ensureResultList(scan.id)
        assertTrue(resultId >= 0)
        // The entries carry 80 and 20 as their third value, and the copy below is expected to put
        // the one with 20 first.
        IpListsRepo.upsertEntries(
            resultId,
            listOf(IpListEntry("192.0.2.1", 53, 80, 0), IpListEntry("192.0.2.2", 53, 20, 0)),
        )

        val copy = IpListsRepo.copyAsUserList(resultId, "saved")

        assertNotNull(copy)
        val saved = IpListsRepo.getIpList(copy!!.id)!!
        assertEquals(IpList.Role.User, saved.role)
        assertEquals("saved", saved.name)
        // Scan results are copied best first.
        assertEquals(listOf("192.0.2.2", "192.0.2.1"), saved.entries.map { it.cidr })
        assertTrue(IpListsRepo.getAllIpLists().any { it.id == saved.id })
    }
}

/*
 * Tests GroupSort's latency and bitrate keys, how SortRule orders present and missing keys, and
 * sorting a real group that has a pin. With latencyKey, positive latencies come first in ascending
 * order, followed by -2, -1 and 0. bitrateToBps reads a number with a K, M or G unit in any case;
 * N/A gives -1 and an unknown unit gives 0. After a sort, RAW restores the member order saved
 * before it.
 */
package io.nekohasekai.sagernet.database

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupSortTest {

    @Test
    fun latencyAndBitrateKeys() {
        val sorted = listOf(0, -1, 250, -2, 40).sortedBy { GroupSort.latencyKey(it) }
        assertEquals(listOf(40, 250, -2, -1, 0), sorted)
        assertEquals(9.38e8, GroupSort.bitrateToBps("938 Mbps"), 0.0)
        assertEquals(1.5e9, GroupSort.bitrateToBps("1.5 gbps"), 0.0)
        assertEquals(-1.0, GroupSort.bitrateToBps("N/A"), 0.0)
        assertEquals(0.0, GroupSort.bitrateToBps("5 Xbps"), 0.0)
    }

    @Test
    fun missingKeysSortLastInBothDirections() {
        val group = ProxyGroup()
        // A missing key must sort after a present one whether the rule is ascending or descending.
        val present = GroupSort.SortKey(number = 5.0)
        val missing = GroupSort.SortKey(missing = true)
        for (descending in listOf(false, true)) {
            val rule = GroupSort.SortRule(group, GroupSortAction(GroupSortMethod.BY_LATENCY, descending))
            assertTrue(rule.less(present, missing))
            assertFalse(rule.less(missing, present))
        }
        val down = GroupSort.SortRule(group, GroupSortAction(GroupSortMethod.BY_LATENCY, true))
        // Descending puts 9 before 5.
        assertTrue(down.less(GroupSort.SortKey(number = 9.0), present))
    }

    @Test
    fun sortingKeepsPinsAndRawOrderReturns() = runBlocking {
        val g = GroupRepo.add(ProxyGroup(name = "g"))
        val ids = listOf(300, 0, 50, 120).mapIndexed { i, latency ->
            ProfileManager.createProfile(g.id, ProxyEntity(type = "socks", name = "p$i", latency = latency)).id
        }
        ProfileManager.pinProfiles(g.id, listOf(ids[0]))
        // With latencies 300, 0, 50 and 120, the pinned first profile stays at the head. Then come
        // 50 and 120, and 0 goes last.
        assertTrue(GroupSort.sortProfiles(g.id, GroupSortAction(GroupSortMethod.BY_LATENCY)))
        assertEquals(listOf(ids[0], ids[2], ids[3], ids[1]), ProfileManager.memberIds(g.id))
        // The group now records that it keeps a sorted order.
        assertTrue(GroupRepo.get(g.id)!!.keepsSorted())
        // Back to the group's own order: the arrangement saved before sorting.
        GroupSort.sortProfiles(g.id, GroupSortAction(GroupSortMethod.RAW))
        assertEquals(ids, ProfileManager.memberIds(g.id))
    }
}

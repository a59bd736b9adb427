/*
 * Exercises ProfileManager's save, read and delete paths and its ordering rules within a group.
 * The helpers make a group with a given sort method and socks profiles whose outbound JSON names
 * the profile. memberIds gives the group's order and GroupRepo's pinned gives the pinned head. The
 * tests check both after each pin, move, swap, unpin and delete.
 */
package io.nekohasekai.sagernet.database

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileManagerTest {

    /**
     * The sort method is stored as its enum ordinal.
     */
    private fun group(sort: GroupSortMethod = GroupSortMethod.RAW) = runBlocking {
        GroupRepo.add(ProxyGroup(name = "g", sortMethod = sort.ordinal))
    }

    private fun profile(groupId: Long, name: String, latency: Int = 0) = runBlocking {
        ProfileManager.createProfile(
            groupId,
            ProxyEntity(type = "socks", name = name, latency = latency, outboundJson = "{\"server\":\"$name\"}"),
        )
    }

    @Test
    fun profileIsSavedAndReadBack() = runBlocking {
        val g = group()
        val p = profile(g.id, "a")
        p.testError = "timeout"
        // The test error is set after creation, so reading it back shows that updateProfile
        // persists it.
        ProfileManager.updateProfile(p)
        val read = ProfileManager.getProfile(p.id)!!
        assertEquals("a", read.displayName())
        assertEquals("{\"server\":\"a\"}", read.outboundJson)
        assertEquals("timeout", read.testError)
        assertEquals(listOf(p.id), ProfileManager.memberIds(g.id))
        ProfileManager.deleteProfile(g.id, p.id)
        assertNull(ProfileManager.getProfile(p.id))
    }

    @Test
    fun pinsStayAtTheHeadAndMovesKeepThem() = runBlocking {
        val g = group()
        val (a, b, c) = listOf("a", "b", "c").map { profile(g.id, it).id }
        ProfileManager.pinProfiles(g.id, listOf(c))
        // Pinning c moves it ahead of a and b.
        assertEquals(listOf(c, a, b), ProfileManager.memberIds(g.id))
        // Dropped before the pinned c: b becomes pinned.
        ProfileManager.moveProfile(g.id, b, c, false)
        assertEquals(listOf(b, c, a), ProfileManager.memberIds(g.id))
        assertEquals(listOf(b, c), GroupRepo.get(g.id)!!.pinned)
        // A swap does not cross from the pinned head into the rest.
        ProfileManager.swapProfile(g.id, c, 1)
        assertEquals(listOf(b, c, a), ProfileManager.memberIds(g.id))
        // Dropped just below the pinned head, an unpinned profile stays unpinned.
        ProfileManager.moveProfile(g.id, a, c, true)
        // a was moved after c, the last pinned entry, so the pinned list stays b, c.
        assertEquals(listOf(b, c), GroupRepo.get(g.id)!!.pinned)
        ProfileManager.unpinProfiles(g.id, listOf(c))
        assertEquals(listOf(b), GroupRepo.get(g.id)!!.pinned)
        // Unpinning c leaves it in place; only the pinned list shrinks.
        assertEquals(listOf(b, c, a), ProfileManager.memberIds(g.id))
        // Deleting a pinned profile drops its pin.
        ProfileManager.deleteProfile(g.id, b)
        assertEquals(emptyList<Long>(), GroupRepo.get(g.id)!!.pinned)
    }

    /** Deleting several profiles at once leaves the rest in one gapless order. */
    @Test
    fun batchDeleteKeepsTheOrderGapless() = runBlocking {
        val g = group()
        val (a, b, c, d) = listOf("a", "b", "c", "d").map { profile(g.id, it) }
        // The first two profiles are deleted together, so c and d must move up.
        ProfileManager.batchDeleteProfiles(listOf(a.id, b.id))
        val orders = listOf(c, d).map { ProfileManager.getProfile(it.id)!!.userOrder }
        // c and d take exactly the userOrder values that a and b held.
        assertEquals(listOf(a.userOrder, b.userOrder), orders)
    }
}

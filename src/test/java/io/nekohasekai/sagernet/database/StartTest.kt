/*
 * Checks that a fresh start leaves exactly one group, named Default, with testItemsToShow set to
 * 1.
 */
package io.nekohasekai.sagernet.database

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun defaultGroupExistsAfterStart() {
        val groups = GroupRepo.all()
        assertEquals(listOf("Default"), groups.map { it.displayName() })
        assertEquals(1, groups.single().testItemsToShow)
    }
}

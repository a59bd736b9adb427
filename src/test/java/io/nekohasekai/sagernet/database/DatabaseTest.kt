/*
 * Checks the settings store, group and route storage, and the listener port check against the
 * Robolectric database. Typed DataStore properties are written through configurationStore and read
 * back, and its change listener hears each key. The group and route tests save entities, read them
 * back field by field, then delete them. The last test gives SettingsRegistry's conflict check
 * pending edits as a map of key to string.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import androidx.preference.PreferenceDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Test
    fun settingIsSavedReadBackAndHeard() {
        val heard = ArrayList<String>()
        val listener = object : OnPreferenceDataStoreChangeListener {
            override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
                heard.add(key)
            }
        }
        // Registered before the writes so that it hears both of them.
        DataStore.configurationStore.registerChangeListener(listener)
        DataStore.subAutoUpdate = 45
        DataStore.directDnsHistory = listOf("a", "b")
        assertEquals(45, DataStore.subAutoUpdate)
        assertEquals(listOf("a", "b"), DataStore.directDnsHistory)
        // Exactly these two keys, in write order; the list setting reports once, under its own
        // key.
        assertEquals(listOf("subAutoUpdate", "directDnsHistory"), heard)
        DataStore.configurationStore.putString("subAutoUpdate", "x")
        // A stored string that does not parse as a number reads back as 0 through the Int
        // property.
        assertEquals(0, DataStore.subAutoUpdate)
    }

    @Test
    fun groupIsSavedAndReadBack() = runBlocking {
        val group = GroupRepo.add(
            ProxyGroup(name = "subs", url = "https://example.org/sub", subOptions = SubscriptionOptions(
                respectServerInterval = false, updateInterval = 90, typeExclude = listOf("ssh"),
            ), subMetadata = SubUserInfo(12), pinnedJson = "[3,1]")
        )
        val read = GroupRepo.get(group.id)!!
        assertEquals("subs", read.displayName())
        assertEquals(false, read.subOptions.respectServerInterval)
        assertEquals(90, read.subOptions.updateInterval)
        assertEquals(listOf("ssh"), read.subOptions.typeExclude)
        // The SubUserInfo stored as subMetadata comes back as subInfo, with 12 as its
        // serverInterval.
        assertEquals(12, read.subInfo.serverInterval)
        // The pinned JSON parses to ids in stored order, 3 before 1, with no sorting.
        assertEquals(listOf(3L, 1L), read.pinned)
        // A group saved with a url reads back as a subscription.
        assertEquals(true, read.isSubscription)
        GroupRepo.delete(group.id)
        assertNull(GroupRepo.get(group.id))
    }

    @Test
    fun routeProfileWithRulesIsSavedAndReadBack() {
        val dao = SagerDatabase.routeDao
        // insertProfile returns the new id, which the rules below use as their routeProfileId.
        val id = dao.insertProfile(RouteProfileEntity(name = "r", isRemote = true, remoteRules = null))
        dao.insertRules(listOf(
            RouteRuleEntity(routeProfileId = id, ruleOrder = 0, domainJson = "[\"a.com\"]", outboundId = 7L),
            RouteRuleEntity(routeProfileId = id, ruleOrder = 1, action = "reject", disabled = true),
        ))
        val profile = dao.getProfile(id)!!
        assertEquals("r", profile.name)
        assertEquals(true, profile.isRemote)
        val rules = dao.rulesOf(id)
        // rulesOf returns the rules in ruleOrder.
        assertEquals(listOf(0, 1), rules.map { it.ruleOrder })
        assertEquals("[\"a.com\"]", rules[0].domainJson)
        assertEquals(7L, rules[0].outboundId)
        assertEquals("reject", rules[1].action)
        assertEquals(true, rules[1].disabled)
        dao.deleteProfile(id)
        // Deleting the profile also removes its rules.
        assertEquals(emptyList<RouteRuleEntity>(), dao.rulesOf(id))
    }

    @Test
    fun listenerPortsClash() {
        val mixed = SettingsRegistry.Listener.MIXED
        val clash = SettingsRegistry.Listener.CLASH_API
        // The Clash API is off, so its port clashes with nothing until it is switched on.
        DataStore.configurationStore.putString(clash.portKey, "2080")
        assertNull(SettingsRegistry.listenerPort(clash))
        // The map holds pending edits. Turning the API switch on while its port is 2080 collides
        // with the mixed listener, which already holds that port, and reenabled marks that the
        // switch caused it.
        val conflict = SettingsRegistry.portConflict(mapOf(clash.switchKey!! to "true"))!!
        assertEquals(2080, conflict.port)
        assertEquals(clash, conflict.listener)
        assertEquals(mixed, conflict.holder)
        assertEquals(true, conflict.reenabled)
        // Moving the port to 9090 in the same edit clears the conflict.
        assertNull(SettingsRegistry.portConflict(mapOf(clash.switchKey!! to "true", clash.portKey to "9090")))
    }
}

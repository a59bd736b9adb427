/*
 * Exercises subscription updates end to end against a local MockWebServer. Each test adds a group
 * whose url points at the server, queues a body of socks5 link lines with serve, and reads the
 * group's members back through names. The first test checks that a second fetch replaces the
 * member set and reports the added and deleted names in the returned plan. The second checks that
 * a server error yields null and leaves the members as they were. The third checks that a
 * scheduled update runs once WorkManager starts the queued unique work.
 */
package io.nekohasekai.sagernet.group

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionOptions
import io.nekohasekai.sagernet.ktx.app
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionUpdateTest {

    /**
     * One server per test instance; start and stop bracket each test so queued responses never
     * carry over to the next one.
     */
    private val server = MockWebServer()

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.close()

    private fun serve(vararg names: String) = server.enqueue(
        MockResponse.Builder().body(names.joinToString("\n") { "socks5://$it.example.com:1080#$it" }).build(),
    )

    /**
     * Sorted so the assertions do not depend on the order in which members are stored.
     */
    private fun names(groupId: Long) = ProfileManager.members(groupId).map { it.displayName() }.sorted()

    @Test
    fun updateStoresThenReconcilesTheSubscription() = runBlocking {
        val group = GroupRepo.add(ProxyGroup(name = "sub", url = server.url("/sub").toString()))
        serve("a", "b")
        // The first fetch gets the two names queued above; the non-null assertion fails the test
        // if update returned null.
        SubscriptionClient.update(group.id, interactive = true, userInitiated = true)!!
        assertEquals(listOf("a", "b"), names(group.id))
        // Id of the profile named a, compared below with the first entry of the second update's
        // order.
        val kept = ProfileManager.members(group.id).first { it.displayName() == "a" }.id

        serve("a", "c")
        val plan = SubscriptionClient.update(group.id, interactive = true, userInitiated = true)!!
        assertEquals(listOf("a", "c"), names(group.id))
        assertEquals(listOf("c"), plan.added)
        assertEquals(listOf("b"), plan.deleted)
        // The unchanged profile keeps its id.
        assertEquals(kept, plan.order[0])
    }

    @Test
    fun failedFetchKeepsTheProfiles() = runBlocking {
        val group = GroupRepo.add(ProxyGroup(name = "sub", url = server.url("/sub").toString()))
        serve("a")
        SubscriptionClient.update(group.id, interactive = true, userInitiated = true)
        // An HTTP 500 with no body is the next queued response, so the second update's fetch
        // fails.
        server.enqueue(MockResponse.Builder().code(500).build())
        assertNull(SubscriptionClient.update(group.id, interactive = true, userInitiated = true))
        assertEquals(listOf("a"), names(group.id))
    }

    @Test
    fun scheduledUpdateRunsAsWorkManagerRunsIt() = runBlocking {
        val url = server.url("/sub").toString()
        // A nonzero updateInterval is set on the group, and schedule is then expected to enqueue
        // the unique work named SubscriptionScheduler.
        val group = GroupRepo.add(ProxyGroup(name = "sub", url = url, subOptions = SubscriptionOptions(updateInterval = 60)))
        serve("a")
        SubscriptionScheduler.schedule()
        // What WorkManager's schedulers do once the network constraint holds.
        val launcher = WorkManagerImpl.getInstance(app).let { WorkLauncherImpl(it.processor, it.workTaskExecutor) }
        // Polls up to 300 times with a 20 ms sleep, about six seconds, idling the main looper each
        // round. Work still ENQUEUED is started by hand with its id and generation, and the loop
        // ends once the group holds exactly the profile a.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SubscriptionScheduler").get().singleOrNull()
            if (work?.state == WorkInfo.State.ENQUEUED) {
                launcher.startWork(StartStopToken(WorkGenerationalId(work.id.toString(), work.generation)))
            }
            if (names(group.id) == listOf("a")) return@runBlocking
            Thread.sleep(20)
        }
        error("the scheduled update did not run")
    }
}

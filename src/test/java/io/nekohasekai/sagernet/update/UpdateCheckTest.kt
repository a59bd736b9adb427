package io.nekohasekai.sagernet.update

import android.app.NotificationManager
import android.content.Context
import androidx.concurrent.futures.ResolvableFuture
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import io.nekohasekai.sagernet.database.DataStore
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication() as Context

    @After
    fun close() = server.close()

    /** Runs the scheduler's worker once against a feed announcing [tag]; returns the posted titles. */
    private fun runCheck(tag: String): List<String> {
        server.enqueue(
            MockResponse.Builder().body(
                """{"tag_name":"$tag","body":"#### $tag\n\nfixes","assets":[{"name":"app-universal.apk","browser_download_url":"${server.url("/app.apk")}"}]}"""
            ).build()
        )
        DataStore.updateCheckAuto = true
        DataStore.configurationStore.putString(UpdateChecker.KEY_FEED_URL, server.url("/release").toString())
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.Default, WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters) = null
            },
            ProgressUpdater { _, _, _ -> done() }, ForegroundUpdater { _, _, _ -> done() },
        )
        val result = runBlocking { UpdateScheduler.CheckTask(context, params).doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        return shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications
            .map { it.extras.getString("android.title").orEmpty() }
    }

    private fun done() = ResolvableFuture.create<Void>().apply { set(null) }

    @Test
    fun newerVersionPostsNotification() {
        server.start()
        val titles = runCheck("v9.0.0")
        assertEquals(1, titles.size)
        assertTrue(titles[0], titles[0].contains("9.0.0"))
    }

    @Test
    fun olderVersionPostsNothing() {
        server.start()
        assertEquals(emptyList<String>(), runCheck("v1.0.0"))
    }
}

/*
 * Runs one test of a chosen kind over stored profiles and routes each result to the database, to
 * onProgress and to the AIDL callback. run picks a sweep or runner by spec.kind; the URL and speed
 * sweeps go through LatencySweep, which builds a TestProbe per batch and waits on the core with
 * awaitCore. Each sweep's report lands in the matching report method, which stores recordable
 * results, posts a profile update and forwards the result. stop sets the flag those sweeps check
 * between batches and stops the core's running tests.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.aidl.ITestSessionCallback
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.dravotia.mobile.Mobile
import io.dravotia.mobile.SpeedTestHandler
import io.dravotia.mobile.SpeedTestResult
import io.dravotia.mobile.URLTestHandler
import io.dravotia.mobile.TestRequest
import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import kotlinx.coroutines.Job

/**
 * One test run over the profiles of [spec]: [spec].kind 0 URL, 1 IP, 2 speed, 3 service test. Results are stored on
 * the profiles and sent to [callback] (or handed to [onProgress]) as they come.
 */
class TestSession(
    val id: Int,
    val spec: TestSpec,
    private val callback: ITestSessionCallback? = null,
    private val onProgress: ((Any?) -> Unit)? = null,
) {
    class Options(val timeoutMs: Int, val concurrency: Int, val ipProvider: String)

    /**
     * Read once when the session is built, so settings changed mid-run do not reach its requests.
     */
    val options = Options(DataStore.urlTestTimeoutMs, DataStore.testConcurrent, DataStore.exitLookupProvider)

    @Volatile
    var job: Job? = null

    /**
     * Set only by stop; LatencySweep checks it before each batch, and awaitCore checks it right
     * after starting a test.
     */
    @Volatile
    var stopped = false
        private set

    /** True once the session ran to its end without a stop. */
    @Volatile
    var completed = false
        private set

    suspend fun run() {
        val profiles = ProfileManager.getProfiles(spec.ids.toList())
        val count = profiles.size
        // onStarted gets the count in its kind's slot only; e.g. kind 1 with 10 found profiles
        // gives (0, 0, 10), and a speed test gives all zeros. Ids with no stored profile are not
        // counted.
        safely {
            it.onStarted(
                if (spec.kind == KIND_URL) count else 0,
                if (spec.kind == KIND_SERVICE) count else 0,
                if (spec.kind == KIND_IP) count else 0,
            )
        }
        try {
            when (spec.kind) {
                KIND_URL -> UrlSweep(this).run(profiles)
                KIND_IP -> IpTestRunner(this).run(profiles)
                KIND_SPEED -> SpeedSweep(this).run(profiles)
                KIND_SERVICE -> ServiceTestRunner(this).let {
                    if (spec.testCurrent) it.runCurrent(CoreRuntime.running) else it.runChecks(profiles)
                }
                else -> Logs.w("test kind ${spec.kind} is not available")
            }
            // completed stays false on a stop or an exception; onDone still runs in finally with
            // the found count.
            completed = !stopped
        } finally {
            safely { it.onDone(count, stopped) }
        }
    }

    /** Asks the session to end: the running core test stops and the remaining batches are skipped. */
    fun stop() {
        stopped = true
        // The flag is set before the core is told to stop, so a batch loop that resumes after the
        // stop already sees it.
        Mobile.stopTests()
    }

    fun reportUrl(results: List<ProbeResult>) {
        for (r in results) {
            // Aborted or record=false results are not stored but still go to onProgress and the
            // callback; a failed test stores latency -1 with its error.
            if (r.record && !ProxyEntity.isTestAborted(r.error)) {
                val latency = if (r.error.isEmpty()) r.latency else -1
                SagerDatabase.proxyDao.updateLatency(r.id, latency, System.currentTimeMillis(), r.error.ifEmpty { null })
                posted(r.id)
            }
            onProgress?.invoke(r)
            safely { it.onUrlResult(r.id, r.latency, r.error) }
        }
    }

    fun reportIp(results: List<ProbeResult>) {
        for (r in results) {
            if (r.record && !ProxyEntity.isTestAborted(r.error)) {
                // A profile that no longer exists is skipped; empty strings are stored as null.
                SagerDatabase.proxyDao.getById(r.id)?.let {
                    it.ipOut = r.ip?.ifEmpty { null }
                    it.testCountry = r.country?.ifEmpty { null }
                    it.testError = r.error.ifEmpty { null }
                    SagerDatabase.proxyDao.updateProxy(it)
                    posted(r.id)
                }
            }
            onProgress?.invoke(r)
            safely { it.onIpResult(r.id, r.ip ?: "", r.country ?: "", r.error) }
        }
    }

    fun reportService(results: List<ProbeResult>) {
        for (r in results) {
            val json = r.serviceTestResults
            // Only results carrying check JSON are stored; the callback gets the JSON or, without
            // it, the error.
            if (r.record && json != null) {
                SagerDatabase.proxyDao.updateServiceChecks(r.id, json)
                posted(r.id)
            }
            onProgress?.invoke(r)
            safely { it.onServiceResult(r.id, json ?: r.error) }
        }
    }

    /** Stores the rates; a failed test stores "N/A" (measured, no rate) with its error. */
    fun reportSpeed(results: List<ProbeResult>) {
        for (r in results) {
            // Example: an error gives "N/A" for both rates; a success with no upload rate stores
            // null for it and sends "" to the callback.
            val dl = if (r.error.isEmpty()) r.dlSpeed.orEmpty() else SPEED_FAILED
            val ul = if (r.error.isEmpty()) r.ulSpeed.orEmpty() else SPEED_FAILED
            if (r.record && !ProxyEntity.isTestAborted(r.error)) {
                SagerDatabase.proxyDao.getById(r.id)?.let {
                    it.dlSpeed = dl.ifEmpty { null }
                    it.ulSpeed = ul.ifEmpty { null }
                    it.testError = r.error.ifEmpty { null }
                    SagerDatabase.proxyDao.updateProxy(it)
                    posted(r.id)
                }
            }
            onProgress?.invoke(r)
            safely { it.onSpeedResult(r.id, r.server.orEmpty(), r.error, r.latency, dl, ul) }
        }
    }

    fun speedProgress(snapshot: SpeedTestSnapshot) {
        onProgress?.invoke(snapshot)
        safely { it.onSpeedProgress(snapshot) }
    }

    /**
     * Posted on the default dispatcher, so reporting does not wait for the update.
     */
    private fun posted(id: Long) = runOnDefaultDispatcher { ProfileManager.postUpdate(id) }

    /**
     * A missing callback is skipped and a throwing one only logged, so storing and the sweep go
     * on.
     */
    private inline fun safely(block: (ITestSessionCallback) -> Unit) {
        val cb = callback ?: return
        try {
            block(cb)
        } catch (e: Exception) {
            Logs.w(e)
        }
    }

    /** The URL test: the core times a request to the test URL through each profile. */
    private class UrlSweep(session: TestSession) : LatencySweep(session) {

        /**
         * Latency -1 marks an unbuildable profile as failed in the URL results.
         */
        override fun invalid(id: Long, error: String) = ProbeResult(id, latency = -1, error = error)

        override fun report(results: List<ProbeResult>) = session.reportUrl(results)

        override fun start(probe: TestProbe, tests: List<ProxyEntity>, emit: (ProbeResult) -> Unit, done: () -> Unit) {
            val request: TestRequest = probe.request()
            // The session's options replace the values that probe.request read from the settings.
            request.timeoutMs = session.options.timeoutMs
            request.maxConcurrency = session.options.concurrency
            Mobile.startURLTest(null, CoreRuntime.platform, request, object : URLTestHandler {
                override fun onResult(tag: String, latency: Int, error: String?, running: Boolean) {
                    // Tags not in this batch's probe are ignored.
                    val id = probe.profileOf(tag) ?: return
                    emit(ProbeResult(id, latency, error = error ?: "", running = running))
                }

                override fun onVPNStatus(status: String?, needXray: Boolean, coreConfig: String?, errMsg: String?) {}

                // done resumes the coroutine waiting in awaitCore.
                override fun onDone() = done()
            })
        }
    }

    /** The speed test: the core downloads from and uploads to the speed-test URL through each profile, one at a time. */
    private class SpeedSweep(session: TestSession) : LatencySweep(session) {

        override fun invalid(id: Long, error: String) = ProbeResult(id, error = error)

        override fun report(results: List<ProbeResult>) = session.reportSpeed(results)

        override fun start(probe: TestProbe, tests: List<ProxyEntity>, emit: (ProbeResult) -> Unit, done: () -> Unit) {
            val request: TestRequest = probe.request()
            request.timeoutMs = session.options.timeoutMs
            // Concurrency 1 makes the profiles run one at a time.
            request.maxConcurrency = 1
            request.testDownload = true
            request.testUpload = true
            request.simpleDownload = true
            request.simpleDownloadAddr = DataStore.speedTestUrl
            Mobile.startSpeedTest(CoreRuntime.platform, request, object : SpeedTestHandler {
                override fun onResult(r: SpeedTestResult) {
                    val id = probe.profileOf(r.tag ?: return) ?: return
                    // In-progress results only feed speedProgress and are never stored; the final
                    // result goes through emit to reportSpeed.
                    if (r.running) {
                        session.speedProgress(SpeedTestSnapshot(id, r.serverName.orEmpty(), r.dlSpeed.orEmpty(), r.ulSpeed.orEmpty(), r.dlBytes, r.ulBytes))
                    } else {
                        emit(ProbeResult(id, r.latency, error = r.error.orEmpty(), dlSpeed = r.dlSpeed, ulSpeed = r.ulSpeed, server = r.serverName))
                    }
                }

                override fun onDone() = done()
            })
        }
    }

    companion object {
        /**
         * Stored in place of both rates when a speed test fails.
         */
        const val SPEED_FAILED = "N/A"
        const val KIND_URL = 0
        const val KIND_IP = 1
        const val KIND_SPEED = 2
        const val KIND_SERVICE = 3
    }
}

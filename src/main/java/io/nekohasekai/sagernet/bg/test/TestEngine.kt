package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.aidl.ITestSessionCallback
import io.dravotia.mobile.Mobile
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Single owner of the test engine's lifecycle. Sessions hold [sessionLock]
 * for their entire duration; the tryLock also makes start-vs-start mutually
 * exclusive. Stop requests route to the owning session.
 */
object TestEngine {

    internal val sessionLock = Mutex()
    private val sessionIds = AtomicInteger()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var current: TestSession? = null

    /** Set while an exclusive test runs; cleared when it finishes. */
    @Volatile
    internal var exclusiveStop: (() -> Unit)? = null

    /** Queue a batch behind the current session (mutual exclusion point). */
    suspend fun queueUrlTests(
        links: List<Long>,
        onProgress: ((Any?) -> Unit)? = null,
    ) = queue(0, links, onProgress)

    suspend fun queueIpTests(
        links: List<Long>,
    ) = queue(1, links, null)

    private suspend fun queue(
        kind: Int,
        links: List<Long>,
        onProgress: ((Any?) -> Unit)?,
    ): Any? {
        if (links.isEmpty()) return true
        // Suspends until the owning session releases the engine, so queued batches wait in turn
        // instead of failing like start() does.
        sessionLock.lock()
        val session = TestSession(
            id = sessionIds.incrementAndGet(),
            spec = TestSpec(kind, links.toLongArray()),
            onProgress = onProgress,
        )
        current = session
        try {
            coroutineScope {
                val job = launch(Dispatchers.IO) { session.run() }
                // The job is stored before joining so stop() can cancel it after the grace period.
                session.job = job
                job.join()
            }
        } finally {
            finish(session)
        }
        return session.completed
    }

    /** Releases the engine held by [session]. */
    internal fun finish(session: TestSession) {
        // The identity check leaves current alone if a newer session has already replaced it.
        if (current === session) current = null
        // Every successful lock or tryLock must reach exactly one unlock; a second unlock throws
        // because the Mutex is no longer held.
        sessionLock.unlock()
    }

    /** Stops the current session if it tests through the running service. */
    fun onRunningClosed() {
        current?.takeIf { it.spec.testCurrent }?.let(::stop)
    }

    fun runningSession(): Int = current?.id ?: 0

    fun start(
        spec: TestSpec,
        callback: ITestSessionCallback?,
    ): Int {
        // Ids come from incrementAndGet and start at 1, so -1 here and 0 from runningSession()
        // never match a real session.
        if (!sessionLock.tryLock()) return -1 // another session owns the engine
        val session = TestSession(sessionIds.incrementAndGet(), spec, callback)
        current = session
        session.job = scope.launch {
            try {
                session.run()
            } finally {
                finish(session)
            }
        }
        return session.id
    }

    fun startExclusive(onStop: (() -> Unit)?, block: suspend () -> Unit): Boolean {
        if (!sessionLock.tryLock()) return false // another session owns the engine
        exclusiveStop = onStop
        scope.launch {
            try {
                block()
            } finally {
                exclusiveStop = null
                sessionLock.unlock()
            }
        }
        return true
    }

    /** Best-effort stop of whatever is running. */
    fun stop() {
        val session = current
        if (session == null) {
            // With no session, an exclusive test may still hold the engine.
            exclusiveStop?.invoke()
            Mobile.stopTests()
        } else stop(session)
    }

    fun stopExclusive() {
        val stop = exclusiveStop ?: return
        stop.invoke()
        Mobile.stopTests()
    }

    private fun stop(session: TestSession) {
        session.stop()
        scope.launch {
            // session.stop() only asks the session to end, so the job is cancelled after 15,000 ms
            // if it is still running.
            kotlinx.coroutines.delay(STOP_GRACE_MS)
            session.job?.cancel() // cancel if the session did not end within the grace period
        }
    }

    private const val STOP_GRACE_MS = 15_000L
}

package io.nekohasekai.sagernet.bg.test

import io.dravotia.mobile.Mobile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Starts a core test through [start] and suspends until it calls done once; cancelling, or a stop of
 * [session], stops the core's tests.
 */
suspend fun awaitCore(session: TestSession, start: (done: () -> Unit) -> Unit) =
    suspendCancellableCoroutine<Unit> { cont ->
        val once = AtomicBoolean()
        cont.invokeOnCancellation { Mobile.stopTests() }
        start { if (once.compareAndSet(false, true)) cont.resume(Unit) }
        if (session.stopped) Mobile.stopTests()
    }

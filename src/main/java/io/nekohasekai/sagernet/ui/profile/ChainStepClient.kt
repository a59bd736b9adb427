package io.nekohasekai.sagernet.ui.profile

import android.os.Handler
import android.os.Looper

import io.nekohasekai.sagernet.aidl.IChainStepCallback
import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.bg.test.ChainStepReport
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * One chain-step hop-chain test exchange over the core service aidl: bind, fire
 * [ICoreService.startChainStepTest], and hand the one outcome back on the main thread.
 *
 * Connect has a timeout: the connect callback fires asynchronously, so a fired [timeout]
 * resolves to [StepOutcome.Unreachable]. [cancelled] (set by [cancel]) makes a late accept
 * stop the orphaned run instead of reporting an outcome.
 */
internal class ChainStepClient(
    private val hops: LongArray,
    private val groupId: Long,
    private val onOutcome: (StepOutcome) -> Unit,
) {

    /**
     * Every flag is read and written only on the main thread; binder and dispatcher callbacks post
     * here, so no locking is needed.
     */
    private val main = Handler(Looper.getMainLooper())
    private var finished = false
    private var cancelled = false
    private var started = false
    private var unbind: (() -> Unit)? = null
    private var service: ICoreService? = null

    // If the connect callback doesn't land in time, give up.
    private val timeout = Runnable { if (service == null) finish(StepOutcome.Unreachable) }

    private val callback = object : IChainStepCallback.Stub() {
        override fun onDone(report: ChainStepReport?) {
            // Arrives on a binder thread; a null report counts as Unreachable.
            main.post {
                finish(if (report != null) StepOutcome.Done(report) else StepOutcome.Unreachable)
            }
        }
    }

    /** Resolves nothing: releases the binding, stopping a started run. An accept still in
     *  flight is stopped once it lands. */
    fun cancel() {
        if (finished) return
        finished = true
        cancelled = true
        main.removeCallbacks(timeout)
        val s = service
        if (s == null) { release(); return }
        // With a service but no start yet, the pending accept handles stop and release once it
        // returns.
        if (started) stopAndRelease(s)
    }

    fun start() {
        try {
            unbind = CoreServiceClient.bindPersistent(
                { s -> main.post { onConnected(s) } },
                { main.post { finish(StepOutcome.Unreachable) } },
            )
        } catch (e: Exception) {
            Logs.w(e)
            // Posted so onOutcome never runs inside start().
            main.post { finish(StepOutcome.Unreachable) }
            return
        }
        main.postDelayed(timeout, CONNECT_TIMEOUT_MS)
    }

    private fun onConnected(s: ICoreService) {
        // Ignores a connect after finish or a repeated connect callback.
        if (finished || service != null) return
        service = s                          // connected — disarm the connect timeout
        main.removeCallbacks(timeout)
        runOnDefaultDispatcher {
            val accepted = try {
                s.startChainStepTest(hops, groupId, callback)
            } catch (e: Exception) {
                Logs.w(e); null
            }
            onMainDispatcher {
                // cancel() ran while the accept was in flight; it saw started false and left the
                // binding, so this path stops an accepted run or just unbinds.
                if (cancelled) {                       // cancelled mid-accept: stop the run
                    if (accepted == true) stopAndRelease(s) else release()
                    return@onMainDispatcher
                }
                when (accepted) {
                    null -> finish(StepOutcome.Unreachable)
                    false -> finish(StepOutcome.Busy)
                    else -> started = true              // if already finished, onDone's
                                                        // finish is a no-op
                }
            }
        }
    }

    /**
     * Timeout, disconnect, refusal and onDone can race; finished makes onOutcome fire at most
     * once.
     */
    private fun finish(outcome: StepOutcome) {
        if (finished) return
        finished = true
        main.removeCallbacks(timeout)
        release()
        onOutcome(outcome)
    }

    private fun stopAndRelease(s: ICoreService) {
        runOnDefaultDispatcher {
            try {
                s.stopChainStepTest()
            } catch (e: Exception) {
                Logs.w(e)
            }
            // The binding is held until the stop call returns.
            onMainDispatcher { release() }
        }
    }

    private fun release() {
        unbind?.invoke()
        unbind = null
    }

    companion object {
        /** Connect deadline for the core service bind. */
        const val CONNECT_TIMEOUT_MS = 15_000L
    }
}

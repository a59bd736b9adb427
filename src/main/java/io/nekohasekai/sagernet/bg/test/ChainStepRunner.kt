/*
 * Runs a latency test for each hop of a proxy chain and reports the results over an AIDL callback.
 * start wraps a Run in an exclusive TestEngine job with Run.stop as its stop action. execute
 * builds a test config under a PortLease, passes a TestRequest to Mobile.startURLTest, and
 * suspends until the Handler's onDone resumes it. Handler fills two concurrent collections shared
 * with execute: one outcome per tag, and the tags whose VPN tunnel reported connected. After the
 * test, execute maps each outcome to its probe through tagToProbe, and the lease is closed on
 * every exit from execute.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.IChainStepCallback
import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.bg.proto.CoreConfig
import io.nekohasekai.sagernet.bg.proto.CoreConfigs
import io.nekohasekai.sagernet.bg.proto.applyTo
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.completeWith
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.outbound.config.PortLease
import io.dravotia.mobile.Mobile
import io.dravotia.mobile.TestRequest
import io.dravotia.mobile.URLTestHandler
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.suspendCancellableCoroutine

object ChainStepRunner {

    class Run(
        private val hops: List<Long>,
        private val groupId: Long,
    ) {
        @Volatile
        private var stopped = false

        suspend fun execute(): ChainStepReport {
            val lease = PortLease()
            try {
                val built = CoreConfigs.buildChainStepTest(hops, groupId, lease)
                // Sorted so the report lists invalid hops in ascending order, e.g. {3, 1} becomes
                // [1, 3].
                val invalidHopsArray = built.invalidHops.sorted().toIntArray()
                val config = built.build
                // A build error, a missing config or an empty outbound tag list leaves nothing to
                // test, so only the build error and the hop data are returned.
                if (built.error.isNotEmpty() || config == null || config.outboundTags.isEmpty()) {
                    return ChainStepReport(
                        built.error,
                        invalidHopsArray,
                        built.hasLanding,
                    )
                }
                if (stopped) {
                    return ChainStepReport(
                        invalidHops = invalidHopsArray,
                        hasLanding = built.hasLanding,
                        aborted = true,
                    )
                }
                val request = TestRequest().apply {
                    CoreConfig.from(config).applyTo(this)
                    url = DataStore.testUrl
                    timeoutMs = DataStore.urlTestTimeoutMs
                    maxConcurrency = DataStore.testConcurrent
                    for (vpn in built.vpnEndpointTags) {
                        addVPNEndpointTag(vpn)
                    }
                }

                // Handler callbacks write into these collections during the test, and execute
                // reads them once the test is done.
                val outcomes = ConcurrentHashMap<String, Outcome>()
                val active = ConcurrentHashMap.newKeySet<String>()
                try {
                    TestTags.holding(config.outboundTags) {
                        // Resumes only when Handler.onDone runs the completeWith(Unit) lambda.
                        suspendCancellableCoroutine<Unit> { cont ->
                            Mobile.startURLTest(
                                null, CoreRuntime.platform, request,
                                Handler(outcomes, active) { cont.completeWith(Unit) },
                            )
                            // Checks the flag again after starting, so a stop that arrives after
                            // the earlier check still ends the test.
                            if (stopped) Mobile.stopTests()
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine is not reported as a test error.
                    throw e
                } catch (e: Exception) {
                    Logs.w(e)
                    // A null or blank exception message falls back to the chain_step_no_answer
                    // string.
                    return ChainStepReport(
                        e.message?.takeIf { it.isNotBlank() } ?: app.getString(R.string.chain_step_no_answer),
                        invalidHopsArray,
                        built.hasLanding,
                    )
                }

                val items = ArrayList<ChainStepResult>()
                var aborted = false
                for ((tag, outcome) in outcomes) {
                    // Outcomes for tags that have no probe are left out of the report.
                    val probe = built.tagToProbe[tag] ?: continue
                    // A single aborted outcome marks the whole report as aborted, and that outcome
                    // adds no result.
                    if (outcome.error.isNotEmpty() && ProxyEntity.isTestAborted(outcome.error)) {
                        aborted = true
                        continue
                    }
                    // -2: tunnel came up but the probe got no answer, -1: probe failed
                    items.add(
                        if (outcome.error.isEmpty()) {
                            // Success is checked first, so a hop whose tunnel connected and whose
                            // probe answered keeps its real latency.
                            ChainStepResult(probe.hop, probe.alone, outcome.latency, "")
                        } else if (active.contains(tag)) {
                            ChainStepResult(probe.hop, probe.alone, -2, "")
                        } else {
                            ChainStepResult(probe.hop, probe.alone, -1, outcome.error)
                        }
                    )
                }
                // Items follow ConcurrentHashMap iteration order, not hop order.
                return ChainStepReport("", invalidHopsArray, built.hasLanding, aborted, items)
            } finally {
                lease.close()
            }
        }

        fun stop() {
            stopped = true
        }
    }

    /**
     * execute treats an empty error as success.
     */
    class Outcome(val latency: Int, val error: String)

    class Handler(
        private val outcomes: MutableMap<String, Outcome>,
        private val tunnelsUp: MutableSet<String>,
        private val done: () -> Unit,
    ) : URLTestHandler {

        override fun onResult(tag: String?, latencyMs: Int, errorString: String?, ok: Boolean) {
            if (tag == null) return
            // A null error is stored as empty and so counts as success. A later result for the
            // same tag replaces the earlier one.
            runCatching { outcomes[tag] = Outcome(latencyMs, errorString ?: "") }.onFailure(Logs::w)
        }

        override fun onDone() {
            runCatching { done() }.onFailure(Logs::w)
        }

        override fun onVPNStatus(
            tag: String?,
            connected: Boolean,
            virtualIPv4: String?,
            virtualIPv6: String?,
        ) {
            // Only connect events are recorded, and a later disconnect does not remove the tag.
            if (tag == null || !connected) return
            runCatching { tunnelsUp.add(tag) }.onFailure(Logs::w)
        }
    }

    /**
     * Returns whatever TestEngine.startExclusive returns, and the callback is invoked from inside
     * the job.
     */
    fun start(hops: List<Long>, groupId: Long, callback: IChainStepCallback): Boolean {
        val run = Run(hops, groupId)
        return TestEngine.startExclusive(run::stop) {
            // reported when the run is cancelled or fails with a non-Exception throwable
            val fallback = ChainStepReport(aborted = true)
            // Exceptions from execute become an error report, while cancellation and non-Exception
            // throwables reach the outer catch.
            val report: ChainStepReport = try {
                try {
                    run.execute()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Logs.w(e)
                    ChainStepReport(e.readableMessage)
                }
            } catch (e: Throwable) {
                // The fallback is delivered before rethrowing, and a failing callback is only
                // logged so it cannot hide the original throwable.
                try {
                    callback.onDone(fallback)
                } catch (e2: Exception) {
                    Logs.w(e2)
                }
                throw e
            }
            // Callback failures, such as a RemoteException when the client is gone, are logged
            // rather than thrown out of the job.
            try {
                callback.onDone(report)
            } catch (e: Exception) {
                Logs.w(e)
            }
        }
    }
}

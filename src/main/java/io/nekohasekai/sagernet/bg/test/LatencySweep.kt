package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.database.ProxyEntity

/**
 * Runs one kind of core test over profiles in batches of [batchSize]: profiles that cannot be
 * built are reported with [invalid], the others through [start], each result as it comes.
 */
abstract class LatencySweep(val session: TestSession) {

    open val batchSize: Int = 64

    abstract fun invalid(id: Long, error: String): ProbeResult

    abstract fun report(results: List<ProbeResult>)

    abstract fun start(probe: TestProbe, tests: List<ProxyEntity>, emit: (ProbeResult) -> Unit, done: () -> Unit)

    suspend fun run(profiles: List<ProxyEntity>) {
        for (batch in profiles.chunked(batchSize)) {
            if (session.stopped) {
                report(batch.map { invalid(it.id, "test aborted") })
                continue
            }
            val probe = TestProbe(batch)
            if (probe.invalid.isNotEmpty()) report(probe.invalid.map { (id, error) -> invalid(id, error) })
            val tests = batch.filter { it.id !in probe.invalid }
            if (tests.isEmpty()) continue
            TestTags.holding(probe.tags) {
                awaitCore(session) { done -> start(probe, tests, { report(listOf(it)) }, done) }
            }
        }
    }
}

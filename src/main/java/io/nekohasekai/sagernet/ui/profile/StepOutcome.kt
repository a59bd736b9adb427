package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.bg.test.ChainStepReport

/**
 * Per-step probe result.
 * - [Busy]: a probe is in flight.
 * - [Done]: probe completed with a chain-step report.
 * - [Unreachable]: probe failed.
 */
internal sealed class StepOutcome {
    /**
     * Busy is a single shared instance with no payload.
     */
    object Busy : StepOutcome()
    class Done(val report: ChainStepReport) : StepOutcome()
    /**
     * The failure carries no report or error detail.
     */
    object Unreachable : StepOutcome()
}

package io.nekohasekai.sagernet.ui.test

/** State of one row in a test run. */
data class RowState(
    val phase: RowPhase,
    val latency: Int = 0,
    val error: String = "",
    val dlSpeed: String = "",
    val ulSpeed: String = "",
    val country: String = "",
    val ip: String = "",
    /** Confirmed success. */
    val ok: Boolean = false,
    /** Confirmed failure. */
    val failed: Boolean = false,
    val inconclusive: Boolean = false,
) {
    /** Finished without a confirmed success or failure. */
    val aborted get() =
        phase == RowPhase.DONE && !ok && !failed
}

/*
 * Outcome of a start attempt; ok also requires targetsChanged to be false.
 */
package io.nekohasekai.sagernet.bg.scan

class StartResult(
    // 開始できない理由。空なら開始可能
    @JvmField val error: String = "",
    @JvmField val targetsChanged: Boolean = false,
) {
    val ok: Boolean get() = error.isEmpty() && !targetsChanged
}

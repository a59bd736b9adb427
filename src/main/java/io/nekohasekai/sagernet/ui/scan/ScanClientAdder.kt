package io.nekohasekai.sagernet.ui.scan

/** Adds two subscriber counts. */
internal class ScanClientAdder {
  /**
   * Plain Int addition, so a sum past Int.MAX_VALUE wraps to negative.
   */
  suspend operator fun invoke(a: Int, b: Int): Int = a + b
}

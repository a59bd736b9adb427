package io.nekohasekai.sagernet.database

/** Status codes of ip_scans rows that SQL of the DAOs names. */
object TestConstants {
    const val STATUS_RUNNING = 1
    const val STATUS_INTERRUPTED = 2
}

package io.nekohasekai.sagernet.ui.test

/** Where one row stands in a test run. */
enum class RowPhase { QUEUED, TESTING, DONE }

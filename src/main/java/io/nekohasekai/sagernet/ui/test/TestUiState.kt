package io.nekohasekai.sagernet.ui.test

/** A test run as the profile list shows it: whether it runs, and each tested row's state. */
data class TestUiState(
    val running: Boolean = false,
    val rows: Map<Long, RowState> = emptyMap(),
)

package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot

/**
 * A test run as the profile list shows it: whether it runs, and each tested row's state; for a
 * speed test the last progress [speed] and the throughput [samples] (bits per second) so far.
 */
data class TestUiState(
    val running: Boolean = false,
    val rows: Map<Long, RowState> = emptyMap(),
    val speed: SpeedTestSnapshot? = null,
    val samples: List<Float> = emptyList(),
)

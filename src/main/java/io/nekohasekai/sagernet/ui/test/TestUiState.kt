package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot

/**
 * A test run as the profile list shows it: whether it runs, and each tested row's state; for a
 * speed test the last progress [speed] and the throughput [samples] (bits per second) so far;
 * the test's [scope] (0 URL, 1 IP, 2 speed, 3 service check) and when it [started] and [ended]
 * (wall clock, ms; 0 while it runs).
 */
data class TestUiState(
    val running: Boolean = false,
    val rows: Map<Long, RowState> = emptyMap(),
    val speed: SpeedTestSnapshot? = null,
    val samples: List<Float> = emptyList(),
    val scope: Int = -1,
    val started: Long = 0,
    val ended: Long = 0,
)

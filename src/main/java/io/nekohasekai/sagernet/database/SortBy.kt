package io.nekohasekai.sagernet.database

/** What changed about profiles, as far as a group's sort is concerned. */
enum class SortInput { MEMBERSHIP, TEST_RESULT, TRAFFIC, CONFIG }

/** How a type sort orders: by protocol type or by security. Stored by [value]. */
enum class TypeBy(val value: Int) {
    BY_TYPE(0), BY_SECURITY(1);

    companion object {
        @JvmStatic
        fun of(value: Int) = entries.firstOrNull { it.value == value } ?: BY_TYPE
    }
}

/** Which test result a test sort orders by. Stored by [value]. */
enum class TestBy(val value: Int) {
    LATENCY(0), DL_SPEED(1), UL_SPEED(2), EXIT_IP(3);

    companion object {
        @JvmStatic
        fun of(value: Int) = entries.firstOrNull { it.value == value } ?: LATENCY
    }
}

/** Which traffic counter a traffic sort orders by. Stored by [value]. */
enum class TrafficBy(val value: Int) {
    DL(0), UL(1), TOTAL(2);

    companion object {
        @JvmStatic
        fun of(value: Int) = entries.firstOrNull { it.value == value } ?: TOTAL
    }
}

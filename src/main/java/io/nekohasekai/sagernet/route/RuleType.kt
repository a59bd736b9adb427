package io.nekohasekai.sagernet.route

/** What a route rule is for; [id] is the value stored in `route_rules.type`. */
enum class RuleType(val id: Int) {
    /** A rule the user writes: matchers and an action. */
    CUSTOM(0),

    /** A rule that sends traffic to an endpoint profile (Android-side only, never shared). */
    ENDPOINT_PREFERRED_BY(1);

    companion object {
        /** The type stored as [id]; unknown ids read as [CUSTOM]. */
        @JvmStatic
        fun ofId(id: Int): RuleType = entries.firstOrNull { it.id == id } ?: CUSTOM
    }
}

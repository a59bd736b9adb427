package io.nekohasekai.sagernet.outbound.config

/**
 * Where one emitted route rule came from: a profile rule (its rules[] index),
 * or the kind of injected/default rule that decided instead.
 */
class RouteRuleOrigin(
    @JvmField
    val kind: RouteRuleOriginKind,

    /** rules[] index of the profile rule; -1 for non-profile rules */
    @JvmField
    val profileRule: Int = -1,

    /** name of the rule; empty by default */
    @JvmField
    val name: String = "",
)

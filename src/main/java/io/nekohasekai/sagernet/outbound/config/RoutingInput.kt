package io.nekohasekai.sagernet.outbound.config

import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RuleSetCatalog

/**
 * The routing inputs: a route profile, its rule-set catalog, the selector
 * store and an optional membership check.
 */
class RoutingInput @JvmOverloads constructor(

    @JvmField
    val profile: RouteProfile,

    @JvmField
    val catalog: RuleSetCatalog,

    @JvmField
    val selectors: SelectorStore = SelectorStore.NONE,

    /** Optional membership check; null by default. */
    @JvmField
    val memberCheck: MemberCheck? = null,

){

    companion object {

        /**
         * Default route profile with an empty rule-set catalog, no selectors and no membership
         * check.
         */
        @JvmField
        val DEFAULT = RoutingInput(RouteProfile.defaultProfile(), RuleSetCatalog(emptyList()))
    }
}

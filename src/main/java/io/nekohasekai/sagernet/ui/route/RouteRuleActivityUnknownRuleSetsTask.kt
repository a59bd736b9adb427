package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.route.RouteRule
import kotlinx.coroutines.CoroutineScope

// Finds the rule sets of the edited rule that are missing from the catalog.
internal class RouteRuleActivityUnknownRuleSetsTask(
    private val edited: RouteRule,
) {
    /**
     * Compares against the current catalog on each run, not the one the load task stored.
     */
    suspend operator fun invoke(scope: CoroutineScope) =
        RouteRuleChecks.unknownRuleSets(edited.rule_set, RouteManager.catalog())
}

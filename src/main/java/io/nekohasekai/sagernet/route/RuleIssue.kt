package io.nekohasekai.sagernet.route

import io.nekohasekai.sagernet.validation.Severity

/**
 * One problem of a rule: the attribute ([attr], a rule JSON key) and [value] it concerns, the
 * [message], and, for an issue between two attributes, the [related] one.
 */
class RuleIssue(
    val attr: String,
    val value: String,
    val message: String,
    val severity: Severity = Severity.Error,
    val related: String = "",
)

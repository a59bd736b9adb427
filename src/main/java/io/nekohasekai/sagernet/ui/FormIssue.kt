package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.validation.Severity

/**
 * One finding shown on a settings form: [label] names the field, [key] is the row it is marked
 * on (empty when it has no row), and [related] lists other rows that share the mark.
 */
data class FormIssue(
    val severity: Severity,
    val label: String,
    val message: String,
    val key: String,
    val related: List<String> = emptyList(),
)

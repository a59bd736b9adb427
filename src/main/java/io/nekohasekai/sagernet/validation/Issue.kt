/*
 * Holds one reported problem: severity, field name, message and offending value.
 */
package io.nekohasekai.sagernet.validation

data class Issue(
    val severity: Severity,
    val field: String,
    val message: String,
    val value: String = "",
)

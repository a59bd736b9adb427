/*
 * Adapts a fragment into a no-argument function, so each call asks that fragment afresh for its
 * current advancedIssues list.
 */
package io.nekohasekai.sagernet.ui

// Function reference to GroupSettingsActivity.GroupPreferenceFragment.advancedIssues.
class AdvancedIssuesFunction(private val receiver: GroupSettingsActivity.GroupPreferenceFragment) : () -> List<FormIssue> {
    override fun invoke(): List<FormIssue> {
        return receiver.advancedIssues()
    }
}

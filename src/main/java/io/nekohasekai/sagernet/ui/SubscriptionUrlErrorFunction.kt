/*
 * Adapts a fragment into a one-string function, so each call returns that fragment's
 * subscriptionUrlError result for the string, null included.
 */
package io.nekohasekai.sagernet.ui

// Function reference to GroupSettingsActivity.GroupPreferenceFragment.subscriptionUrlError.
class SubscriptionUrlErrorFunction(private val receiver: GroupSettingsActivity.GroupPreferenceFragment) : (String) -> String? {
    override fun invoke(s: String): String? {
        return receiver.subscriptionUrlError(s)
    }
}

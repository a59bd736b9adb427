/*
 * Suspends on the fragment's onProfilesChanged and returns whatever it returns.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun ConfigurationFragment.watchProfilesChanged() = onProfilesChanged()

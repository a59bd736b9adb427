/*
 * Delegates to AutoSelectorStatusLine.follow, passing this fragment, and suspends until that
 * returns.
 */
package io.nekohasekai.sagernet.ui

internal suspend fun ConfigurationFragment.followAutoSelector() = AutoSelectorStatusLine.follow(this)

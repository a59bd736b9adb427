/*
 * Exposes the fragment's profileStateSnapshot result under the name loadProfileStateSnapshot.
 */
package io.nekohasekai.sagernet.ui

internal fun ConfigurationFragment.loadProfileStateSnapshot() = profileStateSnapshot()

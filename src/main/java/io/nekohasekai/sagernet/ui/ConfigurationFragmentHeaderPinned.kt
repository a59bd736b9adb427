/*
 * Wraps a receiver as a Boolean function that casts it and reports headerPinned.
 */
package io.nekohasekai.sagernet.ui

internal class ConfigurationFragmentHeaderPinned(
    private val receiver: Any,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return (receiver as ConfigurationFragment).headerPinned()
    }
}

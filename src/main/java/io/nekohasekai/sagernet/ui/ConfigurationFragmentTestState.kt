/*
 * Forwards every TestSessionClient state emission to the fragment's onTestState handler.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ui.test.TestSessionClient

internal suspend fun ConfigurationFragment.collectTestState() {
    TestSessionClient.state.collect { state ->
        onTestState(state)
    }
}

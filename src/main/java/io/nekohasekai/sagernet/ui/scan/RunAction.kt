/*
 * Runs block in scope; whether it finishes or throws, clears acting and re-renders unless closing.
 */
package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.CoroutineScope

internal suspend inline fun ResolverScanActivity.runAction(scope: CoroutineScope, crossinline block: suspend CoroutineScope.() -> Unit) {
        try {
          scope.block()
        } finally {
          acting = false
          // No re-render once the activity is closing.
          if (!closing) render()
        }
      }

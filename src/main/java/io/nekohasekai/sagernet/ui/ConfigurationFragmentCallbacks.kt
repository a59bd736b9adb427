/*
 * Adapts a fragment to two AndroidX callback interfaces and forwards each event, unchanged, to the
 * matching fragment handler.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class ConfigurationFragmentCallbacks(
    private val fragment: ConfigurationFragment,
) : ActivityResultCallback<Any?>, OnApplyWindowInsetsListener {

    override fun onActivityResult(result: Any?) {
        // The unchecked cast throws ClassCastException if the registered contract delivers
        // anything other than an ActivityResult.
        fragment.handleActivityResult(result as ActivityResult)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return fragment.handleWindowInsets(view, insets)
    }
}

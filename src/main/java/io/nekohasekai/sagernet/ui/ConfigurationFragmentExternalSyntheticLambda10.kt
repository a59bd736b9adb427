/*
 * Forwards two framework callbacks to static handlers on ConfigurationFragment, passing along the
 * stored fragment: an activity result goes to the pick-result handler, and window insets go to the
 * VPN server transport view handler.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class ConfigurationFragmentExternalSyntheticLambda10(val fragment: ConfigurationFragment) :
    ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {
    override fun onActivityResult(result: ActivityResult) {
        ConfigurationFragment.`onPickResult$lambda$9`(fragment, result)
    }

    /**
     * The handler's return value is passed back unchanged, so it decides which insets are
     * dispatched further.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return ConfigurationFragment.`configureVpnServerTransportView$lambda$7`(fragment, v, insets)
    }
}

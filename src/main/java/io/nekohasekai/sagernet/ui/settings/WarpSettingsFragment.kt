package io.nekohasekai.sagernet.ui.settings

import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.ui.warp.WarpClient
import io.nekohasekai.sagernet.ui.warp.WarpGenerateKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The exit choice (server or WARP) and the WARP identity: its fields can be edited, or filled by
 * registering a new identity through the core service.
 */
class WarpSettingsFragment : SettingsScreenFragment(R.xml.settings_warp) {

    override fun bind() {
        reloadOn(KEY_EXIT_THROUGH, *WarpClient.FIELDS.map { it.second }.toTypedArray())
        pref(KEY_GENERATE).setOnPreferenceClickListener {
            if (WarpClient.isGenerated()) {
                // A new registration replaces the stored identity.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.warp_generate)
                    .setMessage(R.string.warp_replace_confirm)
                    .setPositiveButton(android.R.string.ok) { _, _ -> generate() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                generate()
            }
            true
        }
    }

    private fun generate() {
        val button = pref(KEY_GENERATE)
        button.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { WarpClient.register() } }
            button.isEnabled = true
            result.onSuccess { values ->
                // setText stores each value without calling the change listeners, so the reload
                // is asked for here.
                values.forEach { (key, text) -> WarpGenerateKt.setFieldText(this@WarpSettingsFragment, key, text) }
                needReload()
                snackbar(R.string.warp_generated).show()
            }.onFailure {
                snackbar(it.getReadableMessage()).show()
            }
        }
    }

    private companion object {
        const val KEY_EXIT_THROUGH = "exitThrough"
        const val KEY_GENERATE = "warpGenerate"
    }
}

/*
 * Gets VPN consent before starting the service. onCreate calls VpnService.prepare: a null result
 * means consent already exists, so the service starts and the activity closes at once; otherwise
 * the returned consent intent is launched through a small result contract.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet

/** Asks for the VPN permission, then starts the service; a refusal is shown before closing. */
class VpnRequestActivity : AppCompatActivity() {

    private object StartService : ActivityResultContract<Intent, Boolean>() {
        override fun createIntent(context: android.content.Context, input: Intent) = input
        /**
         * Only RESULT_OK counts as granted; the returned intent is ignored.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == RESULT_OK
    }

    private val request = registerForActivityResult(StartService) { granted ->
        if (granted) {
            SagerNet.startService()
            finish()
        } else {
            // Finishing waits for the dialog's dismissal, so the refusal stays on screen until the
            // user closes it.
            AlertDialog.Builder(this)
                .setMessage(R.string.vpn_permission_denied)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { finish() }
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity skips this, so the consent request is not launched twice.
        if (savedInstanceState != null) return
        val prepare = VpnService.prepare(this)
        if (prepare == null) {
            SagerNet.startService()
            finish()
        } else {
            request.launch(prepare)
        }
    }
}

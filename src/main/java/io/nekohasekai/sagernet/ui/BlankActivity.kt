/*
 * Acts as an invisible trampoline activity that finishes itself right away unless it was freshly
 * started with the send-log extra. In that case it enables crash reporting and builds the log
 * export on the IO dispatcher. It then passes the resulting file to the share flow and finishes
 * once that returns or fails.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.utils.CrashHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.utils.LogExport
import moe.landaro.nb4a.utils.SendLog

class BlankActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_SEND_LOG = "sendLog"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The null-state check keeps a recreated activity, such as one rebuilt after rotation,
        // from starting a second export.
        if (savedInstanceState == null && intent?.getBooleanExtra(EXTRA_SEND_LOG, false) == true) {
            CrashHandler.setReporting(true)
            lifecycleScope.launch {
                try {
                    val file = withContext(Dispatchers.IO) {
                        LogExport.build(this@BlankActivity, true, false)
                    }
                    SendLog.share(this@BlankActivity, file, getString(R.string.log_crash_title))
                } catch (e: Exception) {
                    Logs.w(e)
                }
                finish()
            }
            // Returning here skips the immediate finish below, which would destroy the activity
            // and cancel the lifecycleScope job before the export completes.
            return
        }

        finish()
    }
}

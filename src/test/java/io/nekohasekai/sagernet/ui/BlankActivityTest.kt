/*
 * Starts BlankActivity with EXTRA_SEND_LOG and checks that it offers the core log through a
 * chooser. The shared file is a copy under the cache log folder, served by the cache authority,
 * with the address in the log masked. The test also expects crash reporting to be switched on and
 * the activity to finish.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.utils.CrashHandler
import moe.landaro.nb4a.utils.CoreLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlankActivityTest {

    /** The flag is JVM-wide: with it set, a later test's stray crash would end the JVM. */
    @After
    fun stopReporting() = CrashHandler.setReporting(false)

    @Test
    fun afterCrashSharesTheLog() {
        // The log holds an IPv4 address so that its masked x.x.x.x form can be checked in the
        // copy.
        CoreLog.file.writeText("ERROR core failed at 10.1.2.3\n")
        val activity = Robolectric.buildActivity(
            BlankActivity::class.java,
            Intent(app, BlankActivity::class.java).putExtra(BlankActivity.EXTRA_SEND_LOG, true),
        ).setup().get()
        var chooser: Intent? = null
        // The chooser may start only after queued work runs, so the main looper is idled up to 100
        // times with 20 ms sleeps until it appears.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            chooser = shadowOf(activity).nextStartedActivity
            if (chooser != null) break
            Thread.sleep(20)
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("io.nekohasekai.sagernet.cache", uri.authority)
        // The file name is the uri's last segment, read from the log folder in the cache
        // directory.
        val text = java.io.File(app.cacheDir, "log/" + uri.lastPathSegment).readText()
        assertTrue(text, text.contains("ERROR core failed at x.x.x.x"))
        assertTrue(CrashHandler.INSTANCE.reporting)
        assertTrue(activity.isFinishing)
    }
}

/*
 * Checks that the log page shows lines from CoreLog.file in file order: one written before the
 * page opens and one appended after it.
 */
package io.nekohasekai.sagernet.ui

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import io.nekohasekai.sagernet.R
import moe.landaro.nb4a.utils.CoreLog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogcatFragmentTest {

    @Test
    fun logPageShowsCoreLogLines() {
        CoreLog.file.writeText("INFO first line\n")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onNavigationItemSelected(activity.binding.navView.menu.findItem(R.id.nav_logcat))
        // Appended after navigation, so the page must pick up growth of the file and not only its
        // initial content.
        CoreLog.file.appendText("WARN second line\n")
        // Yields an empty string while the text view is not yet inflated, so polling can start
        // before the page is ready.
        val text = { activity.findViewById<TextView>(R.id.textview)?.text?.toString().orEmpty() }
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (text().contains("second line")) break
            Thread.sleep(20)
        }
        // The failure message is the page text, and the check needs both lines adjacent with a
        // single newline between them.
        assertTrue(text(), text().contains("INFO first line\nWARN second line"))
    }
}

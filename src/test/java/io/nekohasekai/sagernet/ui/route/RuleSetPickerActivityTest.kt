/*
 * Checks that tapping a row in the rule-set picker adds that rule set to the existing selection. A
 * two-entry catalog is written to the file the picker reads, and the picker opens with one tag
 * already chosen. The result is read back through the same Contract that built the intent.
 */
package io.nekohasekai.sagernet.ui.route

import android.os.Looper
import io.nekohasekai.sagernet.database.RouteManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RuleSetPickerActivityTest {

    @Test
    fun clickedRowIsAddedToThePick() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, RouteManager.CATALOG_FILE)
            .writeText("""[{"tag":"geosite-ads","url":"https://a/ads.srs"},{"tag":"geoip-cn","url":"https://a/cn.srs"}]""")
        val intent = RuleSetPickerActivity.Contract().createIntent(app, listOf("geosite-ads"))
        val activity = Robolectric.buildActivity(RuleSetPickerActivity::class.java, intent).setup().get()
        val list = activity.binding.list
        // The list creates no row views until it is measured and laid out, so each pass forces a
        // 1000 by 2000 layout and stops once the second row has a view holder.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            if (list.findViewHolderForAdapterPosition(1) != null) break
            Thread.sleep(20)
        }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val result = shadowOf(activity)
        val picked = RuleSetPickerActivity.Contract().parseResult(result.resultCode, result.resultIntent)
        assertEquals(listOf("geosite-ads", "geoip-cn"), picked)
    }
}

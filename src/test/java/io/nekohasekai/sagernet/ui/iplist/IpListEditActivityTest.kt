/*
 * Checks that saving a stored IP list as a copy from IpListEditActivity keeps all its entries. The
 * list is stored through IpListsRepo and opened by id. The test renames it and confirms the
 * save-copy menu action in its dialog. The copy is found under the name "renamed (copy)", and its
 * entries must equal the original two.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.content.DialogInterface
import android.widget.EditText
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IpListEditActivityTest {

    /**
     * Returns the first non-null result of `find`, idling the main looper and sleeping 20 ms
     * between up to 500 tries. After that, the last `find()!!` throws and fails the test.
     */
    private fun <T> until(find: () -> T?): T {
        repeat(500) {
            find()?.let { return it }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return find()!!
    }

    /** A stored list, renamed in the editor and saved as a copy, gives a copy with all its entries. */
    @Test
    fun renamedListSavedAsCopyKeepsItsEntries() {
        val list = IpList(name = "base", entries = listOf(IpListEntry("1.1.1.1/32"), IpListEntry("8.8.8.0/24", 53)))
        assertTrue(IpListsRepo.addIpList(list))
        val activity = Robolectric.buildActivity(IpListEditActivity::class.java, IpListEditActivity.intent(app, list.id))
            .setup().get()
        // Waits until the name field shows "base", meaning the list has loaded, before typing the
        // new name.
        until { activity.findViewById<EditText>(R.id.name)?.takeIf { it.text.toString() == "base" } }.setText("renamed")
        shadowOf(activity).clickMenuItem(R.id.action_save_copy)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The copy is looked up by the name the editor gives it: the typed name plus " (copy)".
        val copy = until { IpListsRepo.getAllIpLists().firstOrNull { it.name == "renamed (copy)" } }
        assertEquals(list.entries, IpListsRepo.getEntries(copy.id))
    }
}

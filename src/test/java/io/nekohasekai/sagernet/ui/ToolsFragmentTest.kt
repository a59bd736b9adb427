/*
 * Exercises the backup tools page of MainActivity under Robolectric. One test writes a
 * profiles-only backup, clears the proxies and feeds the file to BackupFragment as a picker
 * result, then confirms the restore prompt and expects the saved profile back. Another opens such
 * a file through an ACTION_VIEW intent; it expects the activity to start on ToolsFragment with
 * that prompt showing and its routes option disabled. The third fills the WebDAV settings dialog
 * and checks that the three values reach DataStore.configurationStore.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.backup.BackupExport
import io.nekohasekai.sagernet.database.backup.WebDavBackup
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ToolsFragmentTest {

    /**
     * Up to 100 rounds of 100 ms looper time, each followed by a 20 ms real sleep. It returns
     * without failing on timeout, leaving the verdict to the assertions that follow.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun restoreFromFileThroughImportDialog() {
        // The database outlives a test in this JVM: start from empty tables.
        SagerDatabase.proxyDao.reset()
        // Groups are cleared too, so the group inserted next is the only one.
        SagerDatabase.groupDao.reset()
        // The single profile "kept" goes into the backup and must be the only name restored.
        val group = SagerDatabase.groupDao.insert(ProxyGroup(name = "g"))
        SagerDatabase.proxyDao.addProxy(ProxyEntity(type = "socks", name = "kept", groupId = group))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val file = File(activity.cacheDir, "b.thrbackup")
        // As the prompt test below shows, this selection writes a backup holding profiles only.
        file.outputStream().use { BackupExport.write(BackupExport.Selection(true, false, false, false), it) }
        // Cleared after the export, so any proxy present later can only have come from the
        // restore.
        SagerDatabase.proxyDao.reset()

        activity.onNavigationItemSelected(activity.binding.navView.menu.findItem(R.id.nav_tools))
        shadowOf(Looper.getMainLooper()).idle()
        val tools = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!
        val backup = tools.childFragmentManager.findFragmentById(R.id.tools_content) as BackupFragment
        // Feeds a file URI into the path the file picker's result would take, without the system
        // picker.
        BackupFragment.onOpenUriResult(backup, Uri.fromFile(file))
        // The restore prompt is recognised by its restore_profiles view, not merely by being an
        // AlertDialog.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<android.view.View>(R.id.restore_profiles) != null }
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits both for rows to appear and for busy to clear, so the restore has finished before
        // the names are read.
        idleUntil { SagerDatabase.proxyDao.getAll().isNotEmpty() && !backup.busy }

        assertEquals(listOf("kept"), SagerDatabase.proxyDao.getAll().map { it.name })
    }

    @Test
    fun openedBackupFileStartsOnToolsWithItsRestorePrompt() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The application's cache directory is used because no activity exists yet.
        val file = File(app.cacheDir, "opened.thrbackup")
        file.outputStream().use { BackupExport.write(BackupExport.Selection(true, false, false, false), it) }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream")
        // The system hands the file to the activity the manifest's filter names.
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        // Confirms that the manifest's filter resolves this view intent to MainActivity.
        assertEquals(MainActivity::class.java.name, target)

        // The view intent is the launch intent, so the activity handles the file during startup.
        val activity = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) is ToolsFragment)
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<android.view.View>(R.id.restore_profiles) != null }
        // That backup's prompt: it holds profiles only, so its routes box is off.
        assertEquals(false, (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.view.View>(R.id.restore_routes)!!.isEnabled)
    }

    @Test
    fun webDavSettingsDialogSavesTheFolder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onNavigationItemSelected(activity.binding.navView.menu.findItem(R.id.nav_tools))
        shadowOf(Looper.getMainLooper()).idle()
        val tools = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!
        val backup = tools.childFragmentManager.findFragmentById(R.id.tools_content) as BackupFragment
        backup.binding.webdavSettings.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.label_webdav_settings), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The settings live two fragments down: a child tagged "webdav", whose own child in
        // R.id.settings is the PreferenceFragmentCompat.
        val settings = backup.childFragmentManager.findFragmentByTag("webdav")!!.childFragmentManager
            .findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // Values are set directly on the preferences instead of being typed into the dialog.
        settings.findPreference<EditTextPreference>(WebDavBackup.KEY_URL)!!.text = "http://127.0.0.1:9/dav"
        settings.findPreference<EditTextPreference>(WebDavBackup.KEY_USER)!!.text = "me"
        settings.findPreference<EditTextPreference>(WebDavBackup.KEY_PASSWORD)!!.text = "secret"
        // The dialog must show a negative button besides the positive one that saves.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = DataStore.configurationStore
        // Read back by the same three keys, in the order they were set.
        assertEquals(listOf("http://127.0.0.1:9/dav", "me", "secret"),
            listOf(WebDavBackup.KEY_URL, WebDavBackup.KEY_USER, WebDavBackup.KEY_PASSWORD).map { store.getString(it) })
    }
}

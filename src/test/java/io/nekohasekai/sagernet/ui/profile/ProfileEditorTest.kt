/*
 * Opens profile editors under Robolectric and checks what saveAndExit writes to the database.
 * profile stores an outbound in a new group. open resolves the editor class from
 * profileSettingsIntent and waits for its settings fragment, and each test changes preferences on
 * that fragment before saving. Valid edits finish the activity and land in the stored outbound.
 * Refused values, a port of 70000 or a packet_duplication of 13, keep the activity open; the port
 * case also leaves the stored value unchanged and puts an issue on the form.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Looper
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.import_.ProfileImport
import io.nekohasekai.sagernet.outbound.types.Direct
import io.nekohasekai.sagernet.outbound.types.ShadowTls
import io.nekohasekai.sagernet.outbound.types.Shadowsocks
import io.nekohasekai.sagernet.outbound.types.XrayVless
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileEditorTest {

    /**
     * The default outbound listens on loopback port 8388, which invalidPortIsRefused expects to
     * survive a refused edit.
     */
    private fun profile(bean: Outbound = Shadowsocks().apply {
        server = "127.0.0.1"
        serverPort = 8388
        password = "secret"
    }): ProxyEntity = runBlocking {
        val group = GroupRepo.add(ProxyGroup(name = "g"))
        val entity = ProxyEntity(groupId = group.id).putOutbound(bean)
        // The id from addProxy is written back into the entity, so the editor intent and later
        // lookups refer to the stored row.
        entity.id = SagerDatabase.proxyDao.addProxy(entity)
        entity
    }

    /** Runs the main looper until [done], while the editor's background work finishes. */
    private fun until(done: () -> Boolean) {
        // Up to 200 rounds of idling plus a 20 ms sleep, roughly 4 s; unlike the helpers in the
        // other files, it fails with "timed out".
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    private fun open(entity: ProxyEntity): Pair<ProfileSettingsActivity<*>, PreferenceFragmentCompat> {
        val intent = profileSettingsIntent(entity, RuntimeEnvironment.getApplication(), false)!!
        @Suppress("UNCHECKED_CAST")
        val editor = Class.forName(intent.component!!.className) as Class<ProfileSettingsActivity<*>>
        val activity = Robolectric.buildActivity(editor, intent).setup().get()
        until { activity.supportFragmentManager.findFragmentById(R.id.settings) != null }
        return activity to activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    /**
     * Reads the port back from the stored row, not from the editor.
     */
    private fun port(id: Long) = SagerDatabase.proxyDao.getById(id)!!.outbound.serverPort

    @Test
    fun editedPortIsSaved() {
        val entity = profile()
        val (activity, fragment) = open(entity)
        fragment.findPreference<EditTextPreference>("serverPort")!!.text = "8443"
        activity.saveAndExit()
        until { activity.isFinishing }
        assertEquals(8443, port(entity.id))
    }

    @Test
    fun invalidPortIsRefused() {
        val entity = profile()
        val (activity, fragment) = open(entity)
        fragment.findPreference<EditTextPreference>("serverPort")!!.text = "70000"
        activity.saveAndExit()
        // A single idle pass: the refusal is expected without waiting for background work.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals(8388, port(entity.id))
        // The form reports the issue under the preference key that holds the bad value.
        assertTrue(activity.form!!.issues().any { it.key == "serverPort" })
    }

    /** The dial and TLS blocks bind to their models: the editors open and save unchanged. */
    @Test
    fun directAndShadowTlsEditorsSave() {
        // Each outbound is stored in its own new group and opened in turn; the test passes if
        // every editor finishes after saving.
        for (bean in listOf(Direct().apply { name = "d" }, ShadowTls().apply { server = "::1"; serverPort = 443; password = "p" })) {
            val (activity, _) = open(profile(bean))
            activity.saveAndExit()
            until { activity.isFinishing }
        }
    }

    /** An imported Xray VLESS profile opens in its editor; a changed mux setting is saved and shown again. */
    @Test
    fun xrayVlessMuxIsSavedAndReloaded() {
        val link = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:443?encryption=none&security=tls&sni=x.example.com&mux=true#X"
        val entity = profile(ProfileImport.parse(link, true, BuildContext.DEFAULT).outbounds.single())
        val (activity, fragment) = open(entity)
        // ListPreference values are strings; "2" must be stored as a muxState of 2, as asserted
        // below.
        fragment.findPreference<ListPreference>("multiplex.enabled")!!.value = "2"
        activity.saveAndExit()
        until { activity.isFinishing }
        assertEquals(2, (SagerDatabase.proxyDao.getById(entity.id)!!.outbound as XrayVless).mux.muxState)
        // Reopening the editor must show the stored value again.
        assertEquals("2", open(entity).second.findPreference<ListPreference>("multiplex.enabled")!!.value)
    }

    /** A MasterDNS JSON without packet_duplication (the default) saves unchanged; 13 is refused. */
    @Test
    fun masterDnsWithoutDuplicationSaves() {
        val json = """{"type":"masterdns","tag":"m","domain":["t.example.com"],"encryption_key":"k","resolvers":["127.0.0.1"]}"""
        val entity = profile(ProfileImport.parse(json, false, BuildContext.DEFAULT).outbounds.single())
        val (activity, _) = open(entity)
        activity.saveAndExit()
        until { activity.isFinishing }
        // Comparing the stored JSON text shows that the save changed nothing.
        assertEquals(entity.outboundJson, SagerDatabase.proxyDao.getById(entity.id)!!.outboundJson)
        val (again, fragment) = open(entity)
        fragment.findPreference<EditTextPreference>("packet_duplication")!!.text = "13"
        again.saveAndExit()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(again.isFinishing)
    }
}

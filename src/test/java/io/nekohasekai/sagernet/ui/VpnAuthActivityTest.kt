/*
 * Tests the sign-in flow of a VPN profile that asks for credentials. connect stores such a profile
 * and routes bind requests for the service action to a ProxyService built by Robolectric. It then
 * presses the main FAB, hands the recorded start intent to that service, and returns both. The
 * service posts a notification tagged "vpn-auth:" plus an id; each test opens VpnAuthActivity for
 * it, answers through the dialog, and checks what VpnEndpoints.answers or CoreInstance.created
 * recorded. Each test ends by pressing the FAB again and waiting for Stopped, so the core's
 * loopback inbound is free for the next test.
 */
package io.nekohasekai.sagernet.ui

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import io.dravotia.standin.CoreInstance
import io.dravotia.standin.VpnEndpoints
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnAuthActivityTest {

    /**
     * Up to 500 rounds of main-looper idling with a 20 ms sleep each, about 10 s of real time, and
     * no failure on timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** Connects a VPN profile that asks for sign-in from the FAB; the service and the main activity. */
    private fun connect(): Pair<ProxyService, MainActivity> {
        DataStore.serviceMode = "proxy"
        val group = SagerDatabase.groupDao.insert(ProxyGroup())
        DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(
            ProxyEntity(
                groupId = group, type = "openconnect", name = "vpn",
                outboundJson = """{"type":"openconnect","server":"127.0.0.1","server_port":443,"username":"alice"}""",
            )
        )
        val controller = Robolectric.buildService(ProxyService::class.java).create()
        val service = controller.get()
        // Bind requests for the service action now receive this service's binder, so MainActivity
        // talks to the very instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, ProxyService::class.java).setAction(Action.SERVICE),
            ComponentName(app, ProxyService::class.java),
            service.data.binder,
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.fab.performClick()
        // The FAB's start request is only recorded by Robolectric, so nextStartedService collects
        // it and startCommand delivers it to the service.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        return service to main
    }

    @Test
    fun challengeAnsweredThroughDialogReachesCore() {
        val (service, main) = connect()
        val notifications = { shadowOf(app.getSystemService(NotificationManager::class.java)!!).activeNotifications }
        idleUntil { notifications().any { it.tag?.startsWith("vpn-auth:") == true } }
        assertEquals(BaseService.State.Connected, service.data.state)
        val posted = notifications().single { it.tag?.startsWith("vpn-auth:") == true }
        // The text after the prefix identifies the challenge: it builds the dialog intent and must
        // come back as answer[0].
        val tag = posted.tag.removePrefix("vpn-auth:")

        val dialog = Robolectric.buildActivity(VpnAuthActivity::class.java, VpnAuthActivity.intent(app, tag)).setup().get()
        val fields = dialog.findViewById<LinearLayout>(R.id.fields)!!
        // The dialog fills its fields in the background; once there are three, the one at index 1
        // is filled, and the password read below comes from it.
        idleUntil { fields.childCount == 3 }
        (fields.getChildAt(1) as TextInputLayout).editText!!.setText("secret")
        dialog.findViewById<android.view.View>(R.id.positive)!!.performClick()
        idleUntil { VpnEndpoints.answers.isNotEmpty() && dialog.isFinishing }

        // `single()` also asserts that exactly one answer was sent.
        val answer = VpnEndpoints.answers.single()
        assertEquals(tag, answer[0])
        // The third element of the answer is JSON carrying the typed value under "password".
        assertEquals("secret", JSONObject(answer[2]).getString("password"))
        assertEquals(true, dialog.isFinishing)
        // Stop the core, so its loopback inbound is free for the next test.
        main.binding.fab.performClick()
        idleUntil { service.data.state == BaseService.State.Stopped }
    }

    @Test
    fun restartAfterRefusalPostsTheNewChallenge() {
        val (service, main) = connect()
        // A local function, so each call reads the notifications as they are at that moment.
        fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).activeNotifications
            .singleOrNull { it.tag?.startsWith("vpn-auth:") == true }
        idleUntil { posted() != null }
        // The sign-in request's title; a refusal is posted under another.
        val title = posted()!!.notification.extras.getCharSequence("android.title")
        // Returns the notification only while its title matches the first sign-in title, so a
        // refusal posted under another title gives null.
        fun signIn() = posted()?.takeIf { it.notification.extras.getCharSequence("android.title") == title }
        // Opens the dialog from the notification's own content intent, as tapping it would.
        val dialog = Robolectric.buildActivity(VpnAuthActivity::class.java, shadowOf(signIn()!!.notification.contentIntent).savedIntent).setup().get()
        idleUntil { dialog.findViewById<LinearLayout>(R.id.fields)!!.childCount == 3 }
        // An empty password is refused; the dialog then offers Restart.
        dialog.findViewById<android.view.View>(R.id.positive)!!.performClick()
        val positive = dialog.findViewById<android.widget.Button>(R.id.positive)!!
        idleUntil { positive.text == dialog.getString(R.string.vpn_auth_restart) }
        // The core count before the restart, so the wait below can require a newly created core.
        val cores = CoreInstance.created.size
        positive.performClick()
        // The restart counts as done only when a new core exists, the service is Connected again,
        // and a fresh sign-in notification is posted.
        idleUntil { CoreInstance.created.size > cores && service.data.state == BaseService.State.Connected && signIn() != null }

        val intent = shadowOf(signIn()!!.notification.contentIntent).savedIntent
        // The new sign-in notification must still open VpnAuthActivity.
        assertEquals(VpnAuthActivity::class.java.name, intent.component!!.className)
        main.binding.fab.performClick()
        idleUntil { service.data.state == BaseService.State.Stopped }
    }
}

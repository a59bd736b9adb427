/*
 * Checks under Robolectric that the manifest's Application is SagerNet and that the launcher
 * activity reaches RESUMED with the drawer's configuration entry and a visible FAB.
 */
package io.nekohasekai.sagernet

import androidx.lifecycle.Lifecycle
import io.nekohasekai.sagernet.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsWithDrawerAndFab() {
        assertTrue(RuntimeEnvironment.getApplication() is SagerNet)
        // setup() runs create, start, postCreate, resume and visible in order, as a launch would.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertNotNull(activity.binding.navView.menu.findItem(R.id.nav_configuration))
        assertTrue(activity.binding.fab.isShown)
    }
}

/*
 * Hosts the app's main screen: choosing an item in the drawer replaces the page in the fragment
 * holder, and settings sub-screens stack above it on the back stack. A SagerConnection to the
 * background service feeds state changes and traffic rates to the start button and the stats bar.
 * The connection is rebuilt when the binder dies or the service mode preference changes. The
 * activity listens to the configuration store from onCreate until onDestroy, where it also drops
 * the connection.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceDataStore
import com.google.android.material.navigation.NavigationView
import android.content.Intent
import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.backup.BackupEntry
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.databinding.LayoutMainBinding

/** The launcher: a navigation drawer whose destinations are [ToolbarFragment]s shown in the fragment holder. */
class MainActivity : ThemedActivity(), NavigationView.OnNavigationItemSelectedListener,
    SagerConnection.Callback, OnPreferenceDataStoreChangeListener {

    lateinit var binding: LayoutMainBinding
    val connection = SagerConnection(CONNECTION_ID, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.navView.setNavigationItemSelectedListener(this)
        binding.fab.setOnClickListener { toggleService() }
        // The button shows the last known state before the service connection reports back.
        changeState(DataStore.serviceState)
        connection.connect(this, this)
        DataStore.configurationStore.registerChangeListener(this)
        // A restored activity keeps its existing fragments, so a start page is chosen only on
        // first creation.
        if (savedInstanceState == null) {
            // A backup file opened with the app waits for the Tools page, which offers its restore.
            val backup = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data
            // Only an ACTION_VIEW intent with data counts as an opened backup; the file waits in
            // BackupEntry.pending, and the app starts on Tools instead of the configuration page.
            if (backup != null) BackupEntry.pending = backup
            val start = if (backup != null) R.id.nav_tools else R.id.nav_configuration
            binding.navView.menu.findItem(start)?.let { onNavigationItemSelected(it) }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Choosing the page already shown only closes the drawer, so the page is not rebuilt.
        if (item.isChecked) {
            binding.drawerLayout.closeDrawers()
            return true
        }
        val fragment: Fragment = when (item.itemId) {
            R.id.nav_configuration -> ConfigurationFragment()
            R.id.nav_route -> RouteFragment()
            R.id.nav_group -> GroupFragment()
            R.id.nav_logcat -> LogcatFragment()
            R.id.nav_live_graphs -> LiveGraphsFragment()
            R.id.nav_settings -> SettingsFragment()
            R.id.nav_tools -> ToolsFragment()
            else -> return false
        }
        item.isChecked = true
        displayFragment(fragment)
        binding.drawerLayout.closeDrawers()
        return true
    }

    fun displayFragment(fragment: Fragment) {
        // Popping the back stack after state is saved throws IllegalStateException, so sub-screens
        // are cleared only when that is allowed; the replace still goes ahead with
        // commitAllowingStateLoss.
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Shows a settings sub-screen, named by its fragment class, above the current page: in a
     * [SettingsFragment] page, whose toolbar carries the title and the way back.
     */
    fun openSettingsScreen(className: String, title: CharSequence) {
        // Added to the back stack under its class name, so back returns to the page below, and
        // displayFragment clears these screens when another drawer page is chosen.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, SettingsFragment.screen(className, title))
            .addToBackStack(className)
            .commitAllowingStateLoss()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While the drawer is open, back only closes it.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawers()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /** The FAB stops a running service; otherwise it starts one, asking for the VPN permission in VPN mode. */
    private fun toggleService() {
        when {
            // Stopping is checked first, so pressing the button while the service can stop never
            // starts a second one; in VPN mode the start goes through VpnRequestActivity.
            DataStore.serviceState.canStop -> SagerNet.stopService()
            DataStore.serviceMode == "vpn" -> startActivity(Intent(this, VpnRequestActivity::class.java))
            else -> SagerNet.startService()
        }
    }

    private fun changeState(state: BaseService.State, msg: String? = null) {
        // The button shows progress while the service is Connecting or Stopping; a message, if
        // any, is shown as a long toast.
        binding.fab.changeState(state.connected, state == BaseService.State.Connecting || state == BaseService.State.Stopping)
        binding.stats.changeState(state.connected)
        if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = changeState(state, msg)

    /**
     * The service reports its state as an index into BaseService.State.entries.
     */
    override fun onServiceConnected(service: ISagerNetService) =
        changeState(BaseService.State.entries[service.state])

    override fun onServiceDisconnected() = changeState(BaseService.State.Stopped)

    override fun onBinderDied() {
        // Disconnecting before connecting again rebinds through the same SagerConnection.
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun cbSpeedUpdate(txRate: Long, rxRate: Long) = binding.stats.updateSpeed(txRate, rxRate)

    /** A new service mode runs another service class: the connection binds that one instead. */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        // Changes to any other key in the configuration store are ignored.
        if (key != "serviceMode") return
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onDestroy() {
        DataStore.configurationStore.unregisterChangeListener(this)
        connection.disconnect(this)
        super.onDestroy()
    }

    companion object {
        private const val CONNECTION_ID = 1
    }
}

package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutMainBinding

/** The launcher: a navigation drawer whose destinations are [ToolbarFragment]s shown in the fragment holder. */
class MainActivity : ThemedActivity(), NavigationView.OnNavigationItemSelectedListener {

    lateinit var binding: LayoutMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.navView.setNavigationItemSelectedListener(this)
        if (savedInstanceState == null) {
            binding.navView.menu.findItem(R.id.nav_configuration)?.let { onNavigationItemSelected(it) }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.isChecked) {
            binding.drawerLayout.closeDrawers()
            return true
        }
        val fragment: Fragment = when (item.itemId) {
            R.id.nav_logcat -> LogcatFragment()
            R.id.nav_tools -> ToolsFragment()
            else -> return false
        }
        item.isChecked = true
        displayFragment(fragment)
        binding.drawerLayout.closeDrawers()
        return true
    }

    fun displayFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, fragment)
            .commitAllowingStateLoss()
    }

    /** Shows a settings sub-screen, named by its fragment class, above the current page. */
    fun openSettingsScreen(className: String, title: CharSequence) {
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, className)
        setTitle(title)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, fragment)
            .addToBackStack(className)
            .commitAllowingStateLoss()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawers()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }
}

package io.nekohasekai.sagernet.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.nekohasekai.sagernet.ui.profiles.ProfilesDbWatcher
import kotlinx.coroutines.launch

/** What the profile screen starts once its view exists. */
object ConfigurationFragmentWatchers {

    /**
     * Loads the groups, then follows database changes while the view is started; every start
     * after the first is a restart, which catches up on what changed while stopped.
     */
    fun loadGroupsAndWatch(fragment: ConfigurationFragment) {
        fragment.reloadGroups()
        var restarted = false
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ProfilesDbWatcher({ }) { fragment.reloadGroups() }.start(this, restarted)
                restarted = true
                launch { fragment.collectTestState() }
                launch { fragment.collectSubscriptionStates() }
                launch { fragment.followAutoSelector() }
            }
        }
    }
}

package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import io.nekohasekai.sagernet.database.ProxyEntity

/**
 * Picks one profile: the profile list in picker form. The result carries the picked profile's
 * id as [EXTRA_PROFILE_ID]; the caller may pass the current pick as the "selected" extra.
 */
class ProfileSelectActivity : ThemedActivity() {

    companion object {
        const val EXTRA_SELECTED = "selected"
        const val EXTRA_PROFILE_ID = "id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        @Suppress("DEPRECATION")
        val selected = intent.extras?.get(EXTRA_SELECTED) as? ProxyEntity
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, ConfigurationFragment.picker(selected?.id ?: 0L))
            .commit()
    }

    fun returnProfile(profileId: Long) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_PROFILE_ID, profileId))
        finish()
    }
}

package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Picks one profile; the result carries its id in [EXTRA_ID]. "selected" marks the current one. */
class ProfileSelectActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        @Suppress("DEPRECATION")
        val selected = intent.getSerializableExtra("selected") as? ProxyEntity
        lifecycleScope.launch {
            val profiles = withContext(Dispatchers.IO) {
                GroupRepo.all().flatMap { ProfileManager.members(it.id) }
            }
            list.choiceMode = ListView.CHOICE_MODE_SINGLE
            list.adapter = ArrayAdapter(
                this@ProfileSelectActivity,
                android.R.layout.simple_list_item_single_choice,
                profiles.map { it.displayName() },
            )
            val current = profiles.indexOfFirst { it.id == selected?.id }
            if (current >= 0) list.setItemChecked(current, true)
            list.setOnItemClickListener { _, _, position, _ ->
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_ID, profiles[position].id))
                finish()
            }
        }
    }

    companion object {
        const val EXTRA_ID = "id"
    }
}

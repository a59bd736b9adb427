/*
 * Keeps the ids of checked rows, in insertion order, tied to one support action mode whose title
 * shows their count. start and toggle add or remove ids, and unchecking the last id finishes the
 * mode. onDestroyActionMode clears all state, so every way the mode ends goes through it. A
 * selection opened by a drag ends in onDragFinished only when the drag moved a row.
 */
package io.nekohasekai.sagernet.ui.profiles

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ui.ConfigurationFragment

/**
 * Batch selection on the profile list: an action mode with the count of checked rows, from
 * which the checked profiles are deleted (with undo).
 */
class SelectionMode(private val host: ConfigurationFragment) : ActionMode.Callback {

    private val checked = LinkedHashSet<Long>()
    private var mode: ActionMode? = null
    private var fromDrag = false

    val active get() = mode != null

    fun isChecked(id: Long) = id in checked

    fun start(id: Long) {
        checked.add(id)
        if (mode == null) {
            // When no action mode can be started, start returns before refresh.
            mode = (host.activity as? AppCompatActivity)?.startSupportActionMode(this) ?: return
        }
        refresh()
    }

    fun toggle(id: Long) {
        // add returns false for an id already present, so a second toggle removes it; e.g. with
        // only id 3 checked, toggle(3) empties the set and finishes the mode.
        if (!checked.add(id)) checked.remove(id)
        if (checked.isEmpty()) finish() else refresh()
    }

    /** A drag begins as a selection of the dragged row; a drag that moved nothing keeps it. */
    fun startFromDrag(entity: ProxyEntity) {
        // An open selection is left as it is and fromDrag stays false, so onDragFinished will not
        // end it.
        if (active) return
        fromDrag = true
        start(entity.id)
    }

    fun onDragFinished(moved: Boolean) {
        if (fromDrag && moved) finish()
        fromDrag = false
    }

    fun refresh() {
        mode?.title = host.resources.getQuantityString(R.plurals.selected, checked.size, checked.size)
        host.currentPage()?.adapter?.notifyState(null)
    }

    fun finish() {
        mode?.finish()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.profile_selection_menu, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete -> {
                val page = host.currentPage()
                val adapter = page?.adapter
                if (adapter != null) {
                    // The started profile is left out; profiles are loaded through launchIo and
                    // removed through onUi, while the mode finishes at once without waiting.
                    val ids = checked.filter { !host.isStartedProfile(it) }
                    host.launchIo {
                        val profiles = io.nekohasekai.sagernet.database.ProfileManager.getProfiles(ids)
                        host.onUi { profiles.forEach(adapter::removeWithUndo) }
                    }
                }
                finish()
            }

            else -> return false
        }
        return true
    }

    /**
     * Runs whether finish or the user closes the mode, so clearing here covers both; the page's
     * adapter then repaints its check state.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        this.mode = null
        checked.clear()
        fromDrag = false
        host.currentPage()?.adapter?.notifyState(null)
    }
}

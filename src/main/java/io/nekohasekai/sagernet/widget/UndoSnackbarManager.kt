package io.nekohasekai.sagernet.widget

import android.view.View
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R

/**
 * Holds removed items behind an "undo" snackbar: the removal is only committed when the snackbar
 * goes away without undo, or at [flush].
 *
 * @param view the view the snackbar is shown on; null makes every removal commit at once.
 */
class UndoSnackbarManager<T>(
    private val view: () -> View?,
    private val callback: Interface<T>,
) {
    interface Interface<T> {
        fun undo(actions: List<Pair<Int, T>>)
        fun commit(actions: List<Pair<Int, T>>)
    }

    private val recycleBin = ArrayList<Pair<Int, T>>()
    private var last: Snackbar? = null

    private val removedCallback = object : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            if (transientBottomBar !== last) return
            last = null
            if (event != DISMISS_EVENT_ACTION) commitAll()
        }
    }

    private fun commitAll() {
        if (recycleBin.isEmpty()) return
        val actions = ArrayList(recycleBin)
        recycleBin.clear()
        callback.commit(actions)
    }

    fun remove(vararg items: Pair<Int, T>) = remove(items.asList())

    fun remove(items: Collection<Pair<Int, T>>) {
        recycleBin.addAll(items)
        val anchor = view()
        if (anchor == null) {
            commitAll()
            return
        }
        val count = recycleBin.size
        val snackbar = Snackbar.make(
            anchor,
            anchor.resources.getQuantityString(R.plurals.removed, count, count),
            Snackbar.LENGTH_LONG,
        )
        last = snackbar
        snackbar.anchorView = anchor.rootView.findViewById(R.id.fab)
        snackbar.setAction(R.string.undo) {
            val actions = ArrayList(recycleBin)
            recycleBin.clear()
            callback.undo(actions.asReversed())
        }
        snackbar.addCallback(removedCallback)
        snackbar.show()
    }

    /** Commits what is pending now and drops the snackbar. */
    fun flush() {
        val snackbar = last
        last = null
        snackbar?.dismiss()
        commitAll()
    }
}

/*
 * Shows one group's profiles in a RecyclerView whose adapter is built when the view is created and
 * dropped when the view is destroyed. The group id travels in the arguments bundle, and the host,
 * when there is one, is the parent ConfigurationFragment, which supplies the search query, the
 * selected profile and long-press decisions. The adapter is registered with ProfileManager and
 * GroupRepo in onViewCreated and removed in onDestroyView, so it hears of database changes only
 * while the view exists. Rows move only after startDrag has put the adapter into drag mode.
 */
package io.nekohasekai.sagernet.ui.profiles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.databinding.LayoutProfileListBinding
import io.nekohasekai.sagernet.ui.ConfigurationFragment
import io.nekohasekai.sagernet.ui.ConfigurationFragmentClickListener
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.widget.UndoSnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One group's page of the profile list. */
class ProfileListFragment : Fragment() {

    companion object {
        private const val KEY_GROUP = "groupId"

        /**
         * The id goes into the arguments bundle rather than a constructor, so it is still there
         * when the system recreates the fragment from saved state.
         */
        fun newInstance(groupId: Long) = ProfileListFragment().apply {
            arguments = bundleOf(KEY_GROUP to groupId)
        }
    }

    /**
     * requireArguments throws for a page not built by newInstance; a bundle without the key reads
     * as 0.
     */
    val groupId: Long get() = requireArguments().getLong(KEY_GROUP)

    /**
     * Null when the page is not nested in a ConfigurationFragment; the query, the empty-state
     * button and first-load scrolling are then skipped.
     */
    val host: ConfigurationFragment? get() = parentFragment as? ConfigurationFragment

    val isMultiColumn = false
    val isCompact = false
    val isCompactRow = false

    /**
     * Set only between onCreateView and onDestroyView; showEmpty checks it so calls after the view
     * is gone do nothing.
     */
    private var binding: LayoutProfileListBinding? = null
    lateinit var list: RecyclerView
        private set
    var adapter: ProfileListAdapter? = null
        private set
    var undoManager: UndoSnackbarManager<ProxyEntity>? = null
        private set
    /**
     * True while the list is dragged or flinging; on each return to idle the listener below has
     * the adapter flush its pending traffic.
     */
    var isScrolling = false
        private set

    /** The view's scope: null while the page has no view. */
    val scope: CoroutineScope? get() = if (view != null) viewLifecycleOwner.lifecycleScope else null

    private lateinit var touchHelper: ItemTouchHelper

    /** Runs [block] on the main thread while the page has a view. */
    fun onMain(block: () -> Unit) {
        // Nothing runs when there is no view; a launched block is cancelled with the view
        // lifecycle if it has not run yet.
        val scope = scope ?: return
        scope.launch { block() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LayoutProfileListBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView has just set binding, so it is non-null here.
        val binding = binding!!
        list = binding.configurationList
        list.layoutManager = LinearLayoutManager(requireContext())
        val adapter = ProfileListAdapter(this)
        this.adapter = adapter
        // The snackbar view is passed as a lambda, so each call looks up the host's view first and
        // falls back to this page's view.
        undoManager = UndoSnackbarManager({ host?.view ?: this.view }, adapter)
        list.adapter = adapter
        list.addItemDecoration(PinnedDivider(adapter))
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE
                if (!isScrolling) adapter.flushPendingTraffic()
            }
        })
        // Vertical moves only, no swipe directions; long-press dragging is off, so a drag can only
        // begin through startDrag.
        touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun isLongPressDragEnabled() = false

            // Returns 0, meaning no movement, unless the adapter is in drag mode.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
                if (adapter.dragging) super.getMovementFlags(recyclerView, viewHolder) else 0

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Returning true tells the helper the move was applied, so it keeps following the
                // finger.
                adapter.move(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // Runs when the dragged row is released, also after a drag that moved nothing, so
            // endDrag ends every drag.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                adapter.endDrag()
            }
        })
        touchHelper.attachToRecyclerView(list)
        // The query and test state are set before reload, so the first load already uses the
        // host's filter and the current test state.
        ProfileManager.addListener(adapter)
        GroupRepo.addListener(adapter)
        host?.let {
            adapter.setQuery(it.query)
            binding.profilesEmptyUpdate.setOnClickListener(ConfigurationFragmentClickListener(it, 1))
        }
        adapter.onTestState(TestSessionClient.state.value)
        adapter.reload()
    }

    /** Starts dragging [holder]'s row, as the host decided on a long press. */
    fun startDrag(holder: ProfileRowHolder, entity: ProxyEntity): Boolean {
        // Returns false when the view is gone or the adapter refuses a drag. The adapter enters
        // drag mode before the helper starts, because getMovementFlags reads adapter.dragging.
        val adapter = adapter ?: return false
        if (!adapter.canDrag()) return false
        adapter.startDrag(entity)
        touchHelper.startDrag(holder)
        return true
    }

    fun showEmpty(empty: Boolean) {
        val binding = binding ?: return
        binding.profilesEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // The empty view and the list are never visible together.
        list.visibility = if (empty) View.GONE else View.VISIBLE
    }

    /** The first rows are shown: the selected profile is scrolled into view. */
    fun onFirstLoad() {
        val selected = host?.pickedOrSelectedId() ?: return
        val adapter = adapter ?: return
        // indexOf gives -1 when the selected profile is not on this page, and the list then stays
        // where it is; offset 0 puts the row at the top.
        val position = adapter.displayedIds.indexOf(selected)
        if (position >= 0) (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    override fun onResume() {
        super.onResume()
        // Null before the first view and after it is destroyed.
        adapter?.onShown()
    }

    override fun onDestroyView() {
        // The undo manager is flushed while the adapter still exists; then the listeners are
        // removed so database changes no longer reach the dropped adapter.
        undoManager?.flush()
        adapter?.let {
            ProfileManager.removeListener(it)
            GroupRepo.removeListener(it)
        }
        adapter = null
        binding = null
        super.onDestroyView()
    }
}

package io.nekohasekai.sagernet.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.databinding.LayoutGroupListBinding
import io.nekohasekai.sagernet.databinding.LayoutTestPanelBinding
import io.nekohasekai.sagernet.group.SubscriptionClient
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.ui.profile.ProfileTextImport
import io.nekohasekai.sagernet.ui.profiles.ProfileItemMenu
import io.nekohasekai.sagernet.ui.profiles.ProfileListFragment
import io.nekohasekai.sagernet.ui.profiles.ProfileRowHolder
import io.nekohasekai.sagernet.ui.profiles.ProfileTests
import io.nekohasekai.sagernet.ui.profiles.ProfilesPagerAdapter
import io.nekohasekai.sagernet.ui.profiles.SelectionMode
import io.nekohasekai.sagernet.ui.test.TestPanelController
import io.nekohasekai.sagernet.ui.test.TestUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The profile list: one tab per group over a pager of [ProfileListFragment] pages. Tapping a row
 * selects its profile; in [select] mode (the profile picker) it returns the profile instead.
 */
class ConfigurationFragment : ToolbarFragment(R.layout.layout_group_list),
    Toolbar.OnMenuItemClickListener, SearchView.OnQueryTextListener {

    companion object {
        private const val KEY_SELECT = "select"
        private const val KEY_SELECTED = "selectedId"

        /** The picker form: rows return their profile to [ProfileSelectActivity]. */
        fun picker(selectedId: Long) = ConfigurationFragment().apply {
            arguments = Bundle().apply {
                putBoolean(KEY_SELECT, true)
                putLong(KEY_SELECTED, selectedId)
            }
        }

        /** A long press on a group's tab opens the group's editor. */
        fun openGroupSettings(fragment: ConfigurationFragment, tab: TabLayout.Tab, view: View): Boolean {
            val group = fragment.pagerAdapter?.groups?.getOrNull(tab.position) ?: return false
            fragment.startActivity(
                Intent(fragment.requireContext(), GroupSettingsActivity::class.java)
                    .putExtra(GroupSettingsActivity.EXTRA_ID, group.id),
            )
            return true
        }
    }

    val select: Boolean get() = arguments?.getBoolean(KEY_SELECT) == true

    val selection = SelectionMode(this)

    val itemMenu = ProfileItemMenu(this)

    var pagerAdapter: ProfilesPagerAdapter? = null
        private set
    var pager: ViewPager2? = null
        private set
    private var binding: LayoutGroupListBinding? = null
    private var testPanel: TestPanelController? = null
    private var runtimeStatusClick: (() -> Unit)? = null

    /** The search text every page filters by. */
    var query = ""
        private set

    val hideAutoSelectors = false
    val alwaysShowAddress = false

    private val callbacks = ConfigurationFragmentCallbacks(this)

    private val importFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        callbacks.onActivityResult(it)
    }

    val currentGroupId: Long
        get() {
            val adapter = pagerAdapter ?: return 0L
            val index = pager?.currentItem ?: return 0L
            return adapter.groups.getOrNull(index)?.id ?: 0L
        }

    fun pickedOrSelectedId(): Long =
        if (select) arguments?.getLong(KEY_SELECTED) ?: 0L else DataStore.selectedProxy

    fun isSelectedProfile(id: Long) = id == pickedOrSelectedId()

    fun isStartedProfile(id: Long) = DataStore.serviceState.canStop && DataStore.currentProfile == id

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = LayoutGroupListBinding.bind(view)
        this.binding = binding
        toolbar?.let { toolbar ->
            toolbar.setTitle(if (select) R.string.select_profile else R.string.app_name)
            toolbar.inflateMenu(R.menu.add_profile_menu)
            toolbar.setOnMenuItemClickListener(this)
            (toolbar.menu.findItem(R.id.action_search)?.actionView as? SearchView)?.setOnQueryTextListener(this)
            (toolbar.menu.findItem(R.id.action_search)?.actionView as? SearchView)?.setOnCloseListener {
                ConfigurationFragmentAction(this, 0).invoke()
                false
            }
            if (select) {
                toolbar.menu.findItem(R.id.action_import)?.isVisible = false
            }
            toolbar.setOnClickListener(ConfigurationFragmentClickListener(this, 2))
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.groupPager, callbacks)
        binding.runtimeStatus.setOnClickListener(ConfigurationFragmentClickListener(this, 0))

        val adapter = ProfilesPagerAdapter(this)
        pagerAdapter = adapter
        pager = binding.groupPager
        binding.groupPager.adapter = adapter
        binding.groupPager.offscreenPageLimit = 1
        testPanel = TestPanelController(this, LayoutTestPanelBinding.inflate(layoutInflater, binding.testPanelContainer, true), 0L)
        TabLayoutMediator(binding.groupTab, binding.groupPager) { tab, position ->
            tab.text = adapter.groups.getOrNull(position)?.displayName()
            tab.view.setOnLongClickListener(LegendRowOrGroupTabLongClickListener(this, tab, 1))
        }.attach()
        binding.groupPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val group = adapter.groups.getOrNull(position) ?: return
                if (!select) DataStore.editingGroup = group.id
                testPanel?.groupId = group.id
                updateGroupProgress()
            }
        })
        ConfigurationFragmentAction(this, 1).invoke()
    }

    override fun onDestroyView() {
        binding = null
        testPanel = null
        pager = null
        pagerAdapter = null
        super.onDestroyView()
    }

    /** The subscription updates running now, by group. */
    var subscriptionStates: Map<Long, SubscriptionClient.Progress> = emptyMap()

    /** Shows the progress bar while the shown group's subscription is updating. */
    fun updateGroupProgress() {
        val binding = binding ?: return
        val group = pagerAdapter?.groups?.getOrNull(binding.groupPager.currentItem)
        binding.groupProgress.isVisible = group != null && group.id in subscriptionStates
    }

    /** Runs [block] off the main thread, for as long as the fragment lives. */
    fun launchIo(block: suspend CoroutineScope.() -> Unit) {
        lifecycleScope.launch(Dispatchers.IO, block = block)
    }

    /** Runs [block] on the main thread with this fragment, if it is still added. */
    suspend fun onUi(block: (ConfigurationFragment) -> Unit) {
        withContext(Dispatchers.Main) {
            if (isAdded) block(this@ConfigurationFragment)
        }
    }

    /** Loads the groups into the tabs; [target] is the group to show, if any. */
    fun reloadGroups(target: Long = 0L) {
        launchIo {
            val groups = GroupRepo.all()
            onUi {
                val adapter = pagerAdapter ?: return@onUi
                val changed = adapter.submit(groups)
                ConfigurationFragmentValueHandler(it, 2).invoke(changed)
                if (target > 0L) ConfigurationFragmentValueHandler(it, 0).invoke(target)
            }
        }
    }

    /** The page of the group shown now, once created. */
    fun currentPage(): ProfileListFragment? {
        val adapter = pagerAdapter ?: return null
        val index = pager?.currentItem ?: return null
        val id = adapter.groups.getOrNull(index)?.id ?: return null
        return childFragmentManager.findFragmentByTag("f$id") as? ProfileListFragment
    }

    private fun pages(): List<ProfileListFragment> =
        childFragmentManager.fragments.filterIsInstance<ProfileListFragment>()

    fun onRowClick(profile: ProxyEntity) {
        if (selection.active) {
            selection.toggle(profile.id)
            return
        }
        if (select) {
            (activity as? ProfileSelectActivity)?.returnProfile(profile.id)
            return
        }
        val previous = DataStore.selectedProxy
        if (previous == profile.id) return
        DataStore.selectedProxy = profile.id
        pages().forEach { it.adapter?.notifyState(listOf(previous, profile.id)) }
        if (DataStore.serviceState.canStop) SagerNet.reloadService()
    }

    /** A long press drags the row in touch mode, and starts a selection otherwise. */
    fun onRowLongClick(holder: ProfileRowHolder, profile: ProxyEntity, inTouchMode: Boolean): Boolean {
        if (select) return false
        if (inTouchMode) {
            val page = currentPage() ?: return false
            if (page.startDrag(holder, profile)) return true
        }
        selection.start(profile.id)
        return true
    }

    /** A test run's progress: each page marks its waiting and tested rows. */
    fun onTestState(state: TestUiState) {
        pages().forEach { it.adapter?.onTestState(state) }
    }

    fun onDragEnded() {
        selection.refresh()
    }

    fun setRuntimeStatus(text: CharSequence?, onClick: (() -> Unit)? = null) {
        val view = binding?.runtimeStatus ?: return
        runtimeStatusClick = onClick
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.isClickable = onClick != null
    }

    /** The runtime status line was tapped. */
    fun onRuntimeStatusClick(view: View) {
        runtimeStatusClick?.invoke()
    }

    /** The empty page's button: imports from the clipboard. */
    fun onImportFromClipboardClick(view: View) {
        importFromClipboard()
    }

    /** The toolbar title: scrolls the current page to the selected profile. */
    fun onToolbarClick(view: View) {
        currentPage()?.onFirstLoad()
    }

    /** Clears the search. */
    fun clearSearch(): Any? {
        query = ""
        pages().forEach { it.adapter?.setQuery("") }
        return Unit
    }

    /** Shows the tab of group [groupId]. */
    fun showGroup(groupId: Long) {
        val index = pagerAdapter?.indexOf(groupId) ?: return
        if (index >= 0) pager?.setCurrentItem(index, false)
    }

    /** Reports how many profiles an import added. */
    fun showAddedCount(count: Int) {
        snackbar(resources.getQuantityString(R.plurals.added, count, count)).show()
    }

    /** After new groups were submitted: the group being edited is shown again. */
    fun onGroupsSubmitted(changed: Boolean) {
        if (changed) pager?.post(ConfigurationFragmentRunnable(0, 0, this))
    }

    fun handleDelayed(value: Int) {
        applyEditingGroup()
    }

    fun handleWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.updatePadding(bottom = bars.bottom)
        return insets
    }

    /** A file chosen for import. */
    fun handleActivityResult(result: ActivityResult) {
        val uri = result.data?.data ?: return
        val context = requireContext()
        launchIo {
            val text = try {
                context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Logs.w(e)
                onUi { snackbar(e.readableMessage).show() }
                return@launchIo
            }
            import(text)
        }
    }

    fun importFromClipboard() {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(requireContext())?.toString()
        if (text.isNullOrBlank()) {
            snackbar(R.string.clipboard_empty).show()
            return
        }
        launchIo { import(text) }
    }

    /** Parses [text] into profiles and adds them to the group shown now. */
    private suspend fun import(text: String) {
        val outbounds = try {
            ProfileTextImport.parse(text)
        } catch (e: Exception) {
            Logs.w(e)
            onUi { snackbar(e.readableMessage).show() }
            return
        }
        if (outbounds.isEmpty()) {
            onUi { snackbar(R.string.no_proxies_found).show() }
            return
        }
        val groupId = withContext(Dispatchers.Main) { currentGroupId }.takeIf { it > 0L }
            ?: GroupRepo.all().firstOrNull()?.id ?: return
        for (outbound in outbounds) ProfileManager.createProfile(groupId, ProxyEntity(groupId = groupId).putOutbound(outbound))
        onUi {
            ConfigurationFragmentValueHandler(it, 0).invoke(groupId)
            ConfigurationFragmentValueHandler(it, 1).invoke(outbounds.size)
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_import_clipboard -> importFromClipboard()
            R.id.action_import_file -> importFile.launch(
                Intent.createChooser(
                    Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),
                    getString(R.string.action_import_file),
                )
            )
            R.id.action_test_url -> ProfileTests.startGroup(this, 0, currentGroupId)
            R.id.action_test_ip -> ProfileTests.startGroup(this, 1, currentGroupId)
            R.id.action_test_speed -> ProfileTests.startGroup(this, 2, currentGroupId)
            R.id.action_test_service -> ProfileTests.startServiceGroup(this, currentGroupId)

            else -> return false
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean = false

    override fun onQueryTextChange(newText: String): Boolean {
        query = newText
        pages().forEach { it.adapter?.setQuery(newText) }
        return true
    }

    override fun onDestroy() {
        selection.finish()
        super.onDestroy()
    }
}

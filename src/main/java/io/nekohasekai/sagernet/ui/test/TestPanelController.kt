package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutTestPanelBinding
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * The test panel of the profiles screen: progress of the running test, the ranking of the
 * answered profiles, and the actions on the result (retest, sort, remove unavailable, connect to
 * the fastest, stop).
 */
class TestPanelController(
    val fragment: Fragment,
    val binding: LayoutTestPanelBinding,
    /** The group whose profiles the panel's sort and retest act on. */
    var groupId: Long,
) {
    val context: Context get() = fragment.requireContext()

    /** Called after a sort with the group and the fastest profile. */
    var onSorted: ((Long, Long) -> Unit)? = null

    /** The state last rendered. */
    var rendered: TestUiState? = null
        private set

    init {
        binding.testPanelStop.setOnClickListener { CoreServiceClient.call { it.stopTests() } }
        binding.testPanelActionStopOther.setOnClickListener { CoreServiceClient.call { it.stopTests() } }
        binding.testPanelClose.setOnClickListener { binding.root.isVisible = false }
        binding.testPanelActionRetest.setOnClickListener { retestFailed() }
        binding.testPanelActionRemove.setOnClickListener { removeUnavailable() }
        binding.testPanelActionConnect.setOnClickListener { connectFastest() }
        binding.testPanelActionSort.setOnClickListener {
            runOnDefaultDispatcher { SortGroup(false, groupId, false, this@TestPanelController, ranking().firstOrNull())(this) }
        }
        observe(fragment.lifecycleScope)
    }

    /** Answered profiles, fastest first. */
    fun ranking(state: TestUiState? = rendered): List<Long> = state?.rows.orEmpty()
        .filter { it.value.ok && it.value.latency > 0 }
        .entries.sortedBy { it.value.latency }.map { it.key }

    /** Profiles the last test found unavailable. */
    fun unavailable(state: TestUiState? = rendered): List<Long> =
        state?.rows.orEmpty().filter { it.value.failed }.keys.toList()

    fun removeUnavailable() {
        val ids = unavailable()
        if (ids.isNotEmpty()) runOnDefaultDispatcher { RemoveUnavailable(ids, this@TestPanelController)(this) }
    }

    fun retestFailed() {
        val ids = unavailable()
        if (ids.isNotEmpty()) runOnDefaultDispatcher { Retest(ids, groupId, this@TestPanelController)(this) }
    }

    fun connectFastest() {
        val fastest = ranking().firstOrNull() ?: return
        runOnDefaultDispatcher { SelectProfile(fastest)(this) }
    }

    fun render(state: TestUiState) {
        rendered = state
        if (state.rows.isEmpty()) {
            binding.root.isVisible = false
            return
        }
        binding.root.isVisible = true
        val rows = state.rows.values
        binding.testPanelOkCount.text = rows.count { it.ok }.toString()
        binding.testPanelFailedCount.text = rows.count { it.failed }.toString()
        binding.testPanelPendingCount.text = rows.count { it.phase != RowPhase.DONE }.toString()
        binding.testPanelStop.isVisible = state.running
        val ranked = ranking(state)
        binding.testPanelRankSection.isVisible = ranked.isNotEmpty()
        binding.testPanelRankList.removeAllViews()
        val names = SagerDatabase.proxyDao.getEntities(ranked.take(RANK_SHOWN)).associateBy { it.id }
        ranked.take(RANK_SHOWN).forEachIndexed { i, id ->
            binding.testPanelRankList.addView(TextView(context).apply {
                text = context.getString(
                    R.string.test_panel_rank_row, i + 1,
                    names[id]?.displayName() ?: "#$id", state.rows.getValue(id).latency,
                )
            })
        }
        binding.testPanelRankMore.isVisible = ranked.size > RANK_SHOWN
        binding.testPanelActionConnect.isEnabled = !state.running && ranked.isNotEmpty()
        binding.testPanelActionRemove.isEnabled = !state.running && unavailable(state).isNotEmpty()
        binding.testPanelActionRetest.isEnabled = !state.running && unavailable(state).isNotEmpty()
        binding.testPanelActionSort.isEnabled = !state.running && ranked.isNotEmpty()
        renderStatus(state)
    }

    fun renderStatus(state: TestUiState) {
        val done = state.rows.values.count { it.phase == RowPhase.DONE }
        binding.testPanelStatus.text =
            if (state.running) context.getString(R.string.test_panel_progress, done, state.rows.size)
            else context.getString(R.string.test_panel_finished, done)
    }

    private companion object {
        const val RANK_SHOWN = 5
    }
}

/*
 * The panel's buttons are wired once, at construction, and render then draws each TestUiState into
 * the panel and keeps it as rendered. The action queries (bySpeed, ranking, unavailable) default
 * to that kept state, so the buttons act on what was last shown. render passes its own state, so
 * the counts, the list and the enabled buttons all come from one snapshot. The actions run their
 * work on the default dispatcher, and renderStatus refreshes only the elapsed time and the
 * progress line.
 */
package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.ItemTestRankBinding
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
    /**
     * This is resolved on each access, so it throws once the fragment is no longer attached.
     */
    val context: Context get() = fragment.requireContext()

    /** Called after a sort with the group and the fastest profile. */
    var onSorted: ((Long, Long) -> Unit)? = null

    /** The state last rendered. */
    var rendered: TestUiState? = null
        private set

    init {
        binding.testPanelStop.setOnClickListener { CoreServiceClient.call { it.stopTests() } }
        binding.testPanelActionStopOther.setOnClickListener { CoreServiceClient.call { it.stopTests() } }
        // Close only hides the panel; the next render that has rows shows it again.
        binding.testPanelClose.setOnClickListener { binding.root.isVisible = false }
        binding.testPanelExpand.setOnClickListener { binding.testPanelBody.isVisible = !binding.testPanelBody.isVisible }
        binding.testPanelActionRetest.setOnClickListener { retestFailed() }
        binding.testPanelActionRemove.setOnClickListener { removeUnavailable() }
        binding.testPanelActionConnect.setOnClickListener { connectFastest() }
        binding.testPanelActionSort.setOnClickListener {
            // The sort order and the fastest profile both come from the last rendered state. When
            // nothing has been answered, the last argument is null.
            runOnDefaultDispatcher { SortGroup(bySpeed(), groupId, false, this@TestPanelController, ranking().firstOrNull())(this) }
        }
        observe(fragment.lifecycleScope)
    }

    /** Whether the answered profiles carry download rates (a speed test), so they rank by speed. */
    fun bySpeed(state: TestUiState? = rendered): Boolean =
        state?.rows.orEmpty().values.any { it.ok && GroupSort.bitrateToBps(it.dlSpeed) > 0 }

    /** Answered profiles, fastest first: by download rate after a speed test, else by latency. */
    fun ranking(state: TestUiState? = rendered): List<Long> {
        // Only rows that answered can rank; failed or unanswered rows never do.
        val ok = state?.rows.orEmpty().filter { it.value.ok }
        // Rows without a positive rate drop out, so a speed ranking can be shorter than the
        // answered rows; the highest rate comes first.
        if (bySpeed(state)) return ok.filter { GroupSort.bitrateToBps(it.value.dlSpeed) > 0 }
            .entries.sortedByDescending { GroupSort.bitrateToBps(it.value.dlSpeed) }.map { it.key }
        // A latency of 0 or below counts as not measured and drops out. The lowest latency comes
        // first, so 80 ms ranks before 120 ms.
        return ok.filter { it.value.latency > 0 }.entries.sortedBy { it.value.latency }.map { it.key }
    }

    /** Profiles the last test found unavailable. */
    fun unavailable(state: TestUiState? = rendered): List<Long> =
        state?.rows.orEmpty().filter { it.value.failed }.keys.toList()

    fun removeUnavailable() {
        // Nothing runs when the last state had no unavailable rows; retestFailed keeps the same
        // rule.
        val ids = unavailable()
        if (ids.isNotEmpty()) runOnDefaultDispatcher { RemoveUnavailable(ids, this@TestPanelController)(this) }
    }

    fun retestFailed() {
        val ids = unavailable()
        if (ids.isNotEmpty()) runOnDefaultDispatcher { Retest(ids, groupId, this@TestPanelController)(this) }
    }

    fun connectFastest() {
        // Returns quietly when no profile has been answered.
        val fastest = ranking().firstOrNull() ?: return
        runOnDefaultDispatcher { SelectProfile(fastest)(this) }
    }

    fun render(state: TestUiState) {
        rendered = state
        // An empty state hides the whole panel but is still kept as rendered, so the actions then
        // find nothing to do.
        if (state.rows.isEmpty()) {
            binding.root.isVisible = false
            return
        }
        binding.root.isVisible = true
        val rows = state.rows.values
        // A scope outside TITLES, such as the default -1, leaves the title empty.
        binding.testPanelTitle.text = TITLES.getOrNull(state.scope)?.let { context.getString(it) }.orEmpty()
        val ok = rows.count { it.ok }
        val failed = rows.count { it.failed }
        // Pending counts every row that is not DONE. A DONE row that neither succeeded nor failed,
        // such as an aborted one, is in none of the three counts.
        val pending = rows.count { it.phase != RowPhase.DONE }
        binding.testPanelOkCount.text = ok.toString()
        binding.testPanelFailedCount.text = failed.toString()
        binding.testPanelPendingCount.text = pending.toString()
        binding.testPanelProgress.setCounts(ok, failed, pending)
        binding.testPanelStop.isVisible = state.running
        // Only answered rows with a measured latency feed the histogram and its legend; the legend
        // shows the lowest and highest of them.
        val latencies = rows.filter { it.ok && it.latency > 0 }.map { it.latency }
        binding.testPanelLatencySection.isVisible = latencies.isNotEmpty()
        binding.testPanelHistogram.setLatencies(latencies.toIntArray())
        binding.testPanelHistogramLegend.text =
            context.getString(R.string.test_panel_latency_range, latencies.minOrNull() ?: 0, latencies.maxOrNull() ?: 0)
        // An IP test's exit countries, each with its number of profiles, and the exit IPs.
        val countries = rows.filter { it.country.isNotEmpty() }.groupingBy { it.country.uppercase() }.eachCount()
        // Codes are upper-cased before counting, so "us" and "US" make one chip.
        binding.testPanelCountrySection.isVisible = countries.isNotEmpty()
        // Chips are rebuilt on every render, so no chips are left over from an earlier state; the
        // rank list below is rebuilt the same way.
        binding.testPanelCountries.removeAllViews()
        countries.forEach { (code, n) ->
            binding.testPanelCountries.addView(Chip(context).apply { text = context.getString(R.string.test_panel_country, code, n) })
        }
        // Each distinct exit IP appears once, in row order.
        val ips = rows.map { it.ip }.filter { it.isNotEmpty() }.distinct()
        binding.testPanelIps.isVisible = ips.isNotEmpty()
        binding.testPanelIps.text = ips.joinToString(", ")
        val ranked = ranking(state)
        binding.testPanelRankSection.isVisible = ranked.isNotEmpty()
        binding.testPanelRankList.removeAllViews()
        val speedId = state.speed?.id
        // Names come from one query for the shown rows plus the speed test's profile, which may
        // fall outside the top five. An id missing from the database shows as "#id".
        val names = SagerDatabase.proxyDao.getEntities(ranked.take(RANK_SHOWN) + listOfNotNull(speedId)).associateBy { it.id }
        val speedRanked = bySpeed(state)
        // The bars are scaled to the maxima of the whole ranking, not just the shown rows. In a
        // speed ranking every ranked row has a positive download rate, so maxDl is above zero; the
        // upload maximum can be zero and is guarded below.
        val maxDl = ranked.maxOfOrNull { GroupSort.bitrateToBps(state.rows.getValue(it).dlSpeed) } ?: 0.0
        val maxUl = ranked.maxOfOrNull { GroupSort.bitrateToBps(state.rows.getValue(it).ulSpeed) } ?: 0.0
        ranked.take(RANK_SHOWN).forEachIndexed { i, id ->
            val row = state.rows.getValue(id)
            if (speedRanked) {
                // A speed ranking: each row's rates, with bars against the fastest.
                val item = ItemTestRankBinding.inflate(LayoutInflater.from(context), binding.testPanelRankList, false)
                item.rankIndex.text = (i + 1).toString()
                item.rankName.text = names[id]?.displayName() ?: "#$id"
                item.rankValue.text = rates(row.dlSpeed, row.ulSpeed)
                // Example: rows at 40 and 10 against a fastest of 40 get download bars of 1.0 and
                // 0.25. The upload bar stays empty when no ranked row has an upload rate.
                item.rankBars.setValues(
                    (GroupSort.bitrateToBps(row.dlSpeed) / maxDl).toFloat(),
                    if (maxUl > 0) (GroupSort.bitrateToBps(row.ulSpeed) / maxUl).toFloat() else 0f,
                )
                binding.testPanelRankList.addView(item.root)
                // Skips the latency line below for this row.
                return@forEachIndexed
            }
            // In a latency ranking each row is one text line with its place, name and latency.
            binding.testPanelRankList.addView(TextView(context).apply {
                text = context.getString(
                    R.string.test_panel_rank_row, i + 1,
                    names[id]?.displayName() ?: "#$id", state.rows.getValue(id).latency,
                )
            })
        }
        // A hint shows when the ranking holds more profiles than the list shows.
        binding.testPanelRankMore.isVisible = ranked.size > RANK_SHOWN
        val speed = state.speed
        binding.testPanelSpeedSection.isVisible = speed != null
        if (speed != null) {
            binding.testPanelSpeedProfile.text = names[speed.id]?.displayName() ?: "#${speed.id}"
            binding.testPanelSpeedServer.text = speed.server
            binding.testPanelSpeedValues.text = rates(speed.dlSpeed, speed.ulSpeed)
            binding.testPanelChart.setSamples(state.samples.toFloatArray())
        }
        // Every action is off while a test runs, and each one also needs something to act on.
        binding.testPanelActionConnect.isEnabled = !state.running && ranked.isNotEmpty()
        binding.testPanelActionRemove.isEnabled = !state.running && unavailable(state).isNotEmpty()
        binding.testPanelActionRetest.isEnabled = !state.running && unavailable(state).isNotEmpty()
        binding.testPanelActionSort.isEnabled = !state.running && ranked.isNotEmpty()
        renderStatus(state)
    }

    fun renderStatus(state: TestUiState) {
        // Done is counted by phase, so failed and aborted rows count too.
        val done = state.rows.values.count { it.phase == RowPhase.DONE }
        // The time the test has run, or took once it ended.
        val end = if (state.running) System.currentTimeMillis() else state.ended
        // Shows the elapsed time, so 95 000 ms shows as 01:35. It is blank when no start time is
        // set, or when the end comes before the start, as with a default ended of 0.
        binding.testPanelLive.text = if (state.started > 0 && end >= state.started) DateUtils.formatElapsedTime((end - state.started) / 1000) else ""
        // While a test runs this shows done out of total; afterwards it shows only how many
        // finished.
        binding.testPanelStatus.text =
            if (state.running) context.getString(R.string.test_panel_progress, done, state.rows.size)
            else context.getString(R.string.test_panel_finished, done)
    }

    /** "↓ 12.3 Mbps  ↑ 4.5 Mbps", leaving out a direction without a rate. */
    private fun rates(dl: String, ul: String) =
        listOfNotNull(dl.ifEmpty { null }?.let { "\u2193 $it" }, ul.ifEmpty { null }?.let { "\u2191 $it" }).joinToString("  ")

    private companion object {
        const val RANK_SHOWN = 5

        /** The header's name of each test kind, by scope. */
        val TITLES = intArrayOf(R.string.test_url, R.string.test_ip, R.string.test_speed, R.string.test_service)
    }
}

/*
 * Shows live throughput, CPU, RAM and connection-count charts fed by a shared LiveHistory, with a
 * legend to hide series and a range picker for the throughput window. onViewCreated restores the
 * hidden rows, hidden directions, range index and smoothing from settings, builds the four charts
 * and the legend, then starts a loop that pulls new buckets through MainActivity's connection and
 * redraws every POLL_MS. User actions change hiddenRows, hiddenColumns, range and smooth, persist
 * them, and call applyState, which pushes copies into the traffic chart and restyles the legend.
 * render only reads LiveHistory to refresh the charts and the printed latest values.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.RemoteException
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.databinding.LayoutLiveGraphsBinding
import io.nekohasekai.sagernet.databinding.LayoutLiveLegendRowBinding
import io.nekohasekai.sagernet.widget.LiveChartView
import io.nekohasekai.sagernet.widget.applyListInsets
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.getColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveGraphsFragment : ToolbarFragment(R.layout.layout_live_graphs), Toolbar.OnMenuItemClickListener {

    /**
     * A selectable throughput window: its length and tick spacing in seconds, plus the id of the
     * toggle button that picks it. RANGES lists them in order and range indexes into it.
     */
    class Range(val seconds: Int, val tickSeconds: Int, val button: Int)

    /**
     * Pairs an inflated legend cell with the chart row it controls, so applyState can restyle it
     * and render can fill its per-direction values.
     */
    class LegendRow(val binding: LayoutLiveLegendRowBinding, val row: LiveChartView.Row)

    private lateinit var binding: LayoutLiveGraphsBinding
    /**
     * Assigned in onViewCreated because building them needs a Context. Chart setup and render both
     * read them, so they must be set before either runs.
     */
    private lateinit var rateAxis: LiveChartView.Axis
    private lateinit var bytesAxis: LiveChartView.Axis
    private val percentAxis = LiveChartView.percentAxis()
    private val countAxis = LiveChartView.countAxis()

    /**
     * Rebuilt on every onViewCreated and cleared first, so a recreated view doesn't keep cells
     * bound to an old layout.
     */
    private val legend = ArrayList<LegendRow>()
    /**
     * Keys of the rows currently hidden. The toggles rely on remove returning false to decide that
     * the key must be added instead.
     */
    private val hiddenRows = LinkedHashSet<String>()
    private val hiddenColumns = LinkedHashSet<String>()
    /**
     * An index into RANGES, not a number of seconds. Index 1, the 120-second window, is used when
     * the stored seconds match no entry.
     */
    private var range = 1
    private var smooth = true

    // Persisted so the user's legend choices survive leaving and reopening the graphs.
    private var savedHidden by SettingsRegistry.TRAFFIC_GRAPH_HIDDEN
    /**
     * Bit flags: 1 means the download column is hidden and 2 means the upload column is.
     * saveHidden writes them and onViewCreated reads them back.
     */
    private var savedHiddenDirs by SettingsRegistry.TRAFFIC_GRAPH_HIDDEN_DIRS
    private var savedSmooth by SettingsRegistry.TRAFFIC_GRAPH_SMOOTH

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutLiveGraphsBinding.bind(view)
        toolbar?.setTitle(R.string.live_graphs)
        toolbar?.inflateMenu(R.menu.live_graphs_menu)
        toolbar?.setOnMenuItemClickListener(this)

        binding.liveScroll.applyListInsets()

        val ctx = requireContext()
        legend.clear()
        hiddenRows.clear()
        hiddenColumns.clear()
        hiddenRows.addAll(savedHidden)
        savedHiddenDirs.let { dirs ->
            if (dirs and 1 != 0) hiddenColumns.add(COLUMN_DOWN)
            if (dirs and 2 != 0) hiddenColumns.add(COLUMN_UP)
        }
        // Maps the stored window length back to its index. For example, a stored 300 gives index
        // 2, while a stored 90 finds nothing, so indexOfFirst returns -1 and the fallback picks 1.
        range = RANGES.indexOfFirst { it.seconds == DataStore.trafficGraphSeconds }.takeIf { it >= 0 } ?: 1
        smooth = savedSmooth
        toolbar?.menu?.findItem(R.id.action_live_smooth)?.isChecked = smooth

        LiveChartView.run {
            rateAxis = rateAxis(ctx)
            bytesAxis = bytesAxis(ctx)
        }
        // Each row names the history fields it draws. render reads fields[0] and fields[1] as its
        // down and up values, so each pair must stay in that order.
        val rows = listOf(
            LiveChartView.Row(ROW_PROXY, getString(R.string.live_graph_proxy), LiveChartView.proxyColor(ctx), true, intArrayOf(0, 1)),
            LiveChartView.Row(ROW_DIRECT, getString(R.string.live_graph_direct), LiveChartView.directColor(ctx), false, intArrayOf(2, 3)),
        )

        // The throughput chart splits each series by direction; the other charts plot a single
        // series each.
        binding.liveTrafficChart.setup(
            rows,
            listOf(
                LiveChartView.Column(COLUMN_DOWN, "↓", false, true),
                LiveChartView.Column(COLUMN_UP, "↑", true, false),
            ),
            rateAxis,
        )
        val corePerMetric = getString(R.string.live_graph_core)
        val metric = LiveChartView.coreColor(ctx)
        // One unnamed column shared by the three single-series charts.
        val coreColumn = listOf(LiveChartView.Column("v", "", false, true))

        binding.liveCpuChart.setup(
            listOf(LiveChartView.Row("core", corePerMetric, metric, true, intArrayOf(4))),
            coreColumn,
            percentAxis,
            true,
        )
        binding.liveRamChart.setup(
            listOf(LiveChartView.Row("core", corePerMetric, metric, true, intArrayOf(5))),
            coreColumn,
            bytesAxis,
            true,
        )
        binding.liveConnectionsChart.setup(
            listOf(LiveChartView.Row("core", corePerMetric, metric, true, intArrayOf(6))),
            coreColumn,
            countAxis,
            true,
        )

        // Each chart receives the shared series here once. After that, polls only merge into
        // LiveHistory and invalidate the charts.
        charts().forEach { it.setData(LiveHistory.INSTANCE.series) }
        // Only these three charts get a fixed window here. The traffic chart's window comes from
        // the selected range in applyState.
        listOf(binding.liveCpuChart, binding.liveRamChart, binding.liveConnectionsChart).forEach {
            it.windowMs = SPARKLINE_MS
        }

        // One legend row per series. Tapping toggles it, long-press shows only it; the two
        // direction columns hide every series' matching line.
        for (row in rows) {
            // attachToParent is true, so each cell joins the legend container at once and only its
            // binding needs keeping.
            val cell = LayoutLiveLegendRowBinding.inflate(layoutInflater, binding.liveLegend, true)
            cell.liveLegendName.text = row.label
            cell.root.setOnClickListener { toggleRow(row.key) }
            cell.root.setOnLongClickListener {
                soloRow(row.key)
                true
            }
            legend.add(LegendRow(cell, row))
        }
        val secondary = ctx.getColor(android.R.attr.textColorSecondary, 0xFF808080.toInt())
        binding.liveColumnDown.text = "↓ ${getString(R.string.live_graph_down)}"
        binding.liveColumnUp.text = "↑ ${getString(R.string.live_graph_up)}"
        binding.liveColumnDown.setCompoundDrawablesRelativeWithIntrinsicBounds(lineKey(secondary, dashed = false), null, null, null)
        binding.liveColumnUp.setCompoundDrawablesRelativeWithIntrinsicBounds(lineKey(secondary, dashed = true), null, null, null)
        binding.liveColumnDown.setOnClickListener { toggleColumn(COLUMN_DOWN) }
        binding.liveColumnUp.setOnClickListener { toggleColumn(COLUMN_UP) }

        // The saved range is checked before the listener is added, so restoring it doesn't write
        // back to DataStore or trigger an extra applyState.
        binding.liveRange.check(RANGES[range].button)
        binding.liveRange.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                val index = RANGES.indexOfFirst { it.button == checkedId }
                // Unchecks and re-checks of the current button are ignored, so only a real change
                // saves the new seconds and redraws.
                if (index >= 0 && index != range) {
                    range = index
                    DataStore.trafficGraphSeconds = RANGES[index].seconds
                    applyState()
                }
            }
        }
        // Applies the restored settings and shows any history already held before the first poll
        // returns.
        applyState()
        render()

        // Poll the core while the graphs are on-screen; repeatOnLifecycle cancels this whenever
        // they leave STARTED, so there's no wasted poll while hidden.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each pass waits for pull to finish before rendering and then sleeps POLL_MS, so
                // polls never overlap.
                while (true) {
                    pull()
                    render()
                    delay(POLL_MS)
                }
            }
        }
    }

    // Apply the current range, smoothing and hidden rows/columns to the traffic chart and the
    // legend, and redraw.
    private fun applyState() {
        // The chosen Range. For example, index 2 gives a 300000 ms window with ticks every 60000
        // ms.
        val seconds = RANGES[range]
        binding.liveTrafficChart.apply {
            windowMs = seconds.seconds * 1000L
            tickMs = seconds.tickSeconds * 1000L
            smooth = this@LiveGraphsFragment.smooth
            // Copies are handed over, so later toggles on the fragment's sets don't reach the
            // chart until applyState runs again.
            hiddenRows = this@LiveGraphsFragment.hiddenRows.toSet()
            hiddenColumns = this@LiveGraphsFragment.hiddenColumns.toSet()
            invalidate()
        }
        val downHidden = COLUMN_DOWN in hiddenColumns
        val upHidden = COLUMN_UP in hiddenColumns
        for (legendRow in legend) {
            // A hidden row dims its name and both values. A hidden direction dims only that
            // direction's value in every row.
            val rowHidden = legendRow.row.key in hiddenRows
            legendRow.binding.liveLegendDot.background = dot(legendRow.row.color, !rowHidden)
            legendRow.binding.liveLegendName.alpha = if (rowHidden) 0.5f else 1f
            legendRow.binding.liveLegendDown.alpha = if (rowHidden || downHidden) 0.5f else 1f
            legendRow.binding.liveLegendUp.alpha = if (rowHidden || upHidden) 0.5f else 1f
        }
        binding.liveColumnDown.alpha = if (downHidden) 0.5f else 1f
        binding.liveColumnUp.alpha = if (upHidden) 0.5f else 1f
    }

    private fun charts() = listOf(binding.liveTrafficChart, binding.liveCpuChart, binding.liveRamChart, binding.liveConnectionsChart)

    // Solid swatch for a visible series, hollow ring for a hidden one.
    private fun dot(color: Int, solid: Boolean): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        if (solid) {
            setColor(color)
        } else {
            // The stroke is 1.5 dp rounded down, but never less than 1 px. At density 0.75, for
            // example, 1.125 becomes 1.
            val dp = resources.displayMetrics.density
            setStroke((1.5f * dp).toInt().coerceAtLeast(1), color)
        }
    }

    // Line swatch for the direction columns: solid for download, dashed for upload.
    private fun lineKey(color: Int, dashed: Boolean): GradientDrawable = GradientDrawable().apply {
        val dp = resources.displayMetrics.density
        shape = GradientDrawable.LINE
        if (dashed) {
            // Dashes of 4 dp with 3 dp gaps. At density 2 this gives a 3 px stroke, 8 px dashes
            // and 6 px gaps.
            setStroke((1.5f * dp).toInt().coerceAtLeast(1), color, 4f * dp, 3f * dp)
        } else {
            setStroke((2f * dp).toInt().coerceAtLeast(1), color)
        }
        // setCompoundDrawablesRelativeWithIntrinsicBounds sizes the swatch from this. Without an
        // explicit size, a GradientDrawable reports no intrinsic size.
        setSize((14 * dp).toInt(), (8 * dp).toInt())
    }

    // Hide/show a direction across every row, or a single row across both directions.
    private fun toggleColumn(column: String) {
        // remove returns false when the column wasn't hidden, so this one line flips the state
        // either way.
        if (!hiddenColumns.remove(column)) hiddenColumns.add(column)
        saveHidden()
        applyState()
    }

    private fun toggleRow(key: String) {
        if (!hiddenRows.remove(key)) hiddenRows.add(key)
        saveHidden()
        applyState()
    }

    private fun saveHidden() {
        // Both sets are written on every change, so a row toggle also rewrites the direction
        // flags. For example, only upload hidden stores 2, and both hidden stores 3.
        savedHidden = hiddenRows.toList()
        savedHiddenDirs = (if (COLUMN_DOWN in hiddenColumns) 1 else 0) or
            (if (COLUMN_UP in hiddenColumns) 2 else 0)
    }

    // Show only this series; long-pressing it again (while it is the only one shown) shows everything.
    private fun soloRow(key: String) {
        val allKeys = legend.map { it.row.key }
        // Already showing only this one → show everything again.
        val soloed = allKeys.isNotEmpty() && allKeys.all { (it in hiddenRows) == (it != key) }
        // Only legend keys are cleared, and hidden columns stay as they are in both branches.
        allKeys.forEach(hiddenRows::remove)
        if (!soloed) allKeys.forEach { if (it != key) hiddenRows.add(it) }
        saveHidden()
        applyState()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // Persisted at once; the chart picks up the new value in applyState below.
            R.id.action_live_smooth -> {
                smooth = !smooth
                item.isChecked = smooth
                savedSmooth = smooth
            }

            R.id.action_live_show_all -> {
                // When nothing is hidden, this returns early without saving or redrawing.
                if (hiddenRows.isEmpty() && hiddenColumns.isEmpty()) return true
                hiddenRows.clear()
                hiddenColumns.clear()
                saveHidden()
            }

            R.id.action_live_clear -> {
                LiveHistory.INSTANCE.clear()
                // Each chart's view is reset, and render then refreshes the value labels from the
                // cleared history.
                charts().forEach { it.resetView() }
                render()
            }

            else -> return false
        }
        // Reached only by the three handled items. Smoothing and show-all need it; for clear it
        // restyles unchanged state.
        applyState()
        return true
    }

    // Pull new buckets on the IO pool. Never throws — RemoteException when the AIDL link dies is
    // caught silently, other failures are logged.
    private suspend fun pull() {
        // Returns without polling when the fragment isn't hosted in MainActivity or no service is
        // bound yet; the loop tries again on its next pass.
        val connection = (activity as? MainActivity)?.connection ?: return
        val service = connection.service ?: return
        // Session and serial are read before the IO hop and passed to the service, so each request
        // is tied to the history already held.
        val session = LiveHistory.INSTANCE.session
        val since = LiveHistory.INSTANCE.serial
        val batch = withContext(Dispatchers.IO) {
            try {
                service.liveStats(session, since)
            } catch (_: RemoteException) {
                null
            } catch (e: Exception) {
                Logs.w(e)
                null
            }
        } ?: return
        // A null batch, whether from the service or from a caught failure, returns before this
        // point. merge runs back on the lifecycle scope's main dispatcher.
        LiveHistory.INSTANCE.merge(batch)
    }

    private fun render() {
        // All four charts are invalidated on every pass, whether or not pull merged anything.
        charts().forEach { it.invalidate() }
        val series = LiveHistory.INSTANCE.series
        // The latest bucket counts only if its elapsedRealtime stamp is within STALE_MS of now. A
        // bucket stamped 4000 ms ago gives -1, and every label shows a dash.
        val latest = if (series.size > 0 && SystemClock.elapsedRealtime() - series.latestTime <= STALE_MS) {
            series.size - 1
        } else {
            -1
        }

        // Shows the latest value of a field, or "—" when there is no recent bucket.
        fun show(target: TextView, field: Int, axis: LiveChartView.Axis) {
            // A NaN read from the series also prints a dash, just like the no-recent-bucket case.
            val value = if (latest < 0) Float.NaN else series.value(field, latest)
            target.text = if (value.isNaN()) "—" else axis.format(value)
        }

        // Live value per direction for each legend row.
        for (legendRow in legend) {
            // fields[0] is download and fields[1] is upload: LiveStatsRecorder stores each row's
            // pair (the proxy's 0 and 1, the direct outbound's 2 and 3) download first.
            show(legendRow.binding.liveLegendDown, legendRow.row.fields[0], rateAxis)
            show(legendRow.binding.liveLegendUp, legendRow.row.fields[1], rateAxis)
        }
        // Fields 4, 5 and 6 match the ones given to the CPU, RAM and connection rows in
        // onViewCreated.
        show(binding.liveCpuValue, 4, percentAxis)
        show(binding.liveRamValue, 5, bytesAxis)
        show(binding.liveConnectionsValue, 6, countAxis)
    }

    /**
     * Keys and timings shared by the fragment. The row and column keys here are what hiddenRows,
     * hiddenColumns and the saved settings hold.
     */
    companion object {
        /** A legend row's long click: show only that row. */
        fun onLegendRowLongClick(f: LiveGraphsFragment, row: LiveChartView.Row, view: View): Boolean {
            f.soloRow(row.key)
            return true
        }

        private const val ROW_PROXY = "proxy"
        private const val ROW_DIRECT = "direct"
        private const val COLUMN_DOWN = "d"
        private const val COLUMN_UP = "u"
        /**
         * The pause between polls. Each pass also spends whatever time pull takes, so the real
         * spacing is longer.
         */
        private const val POLL_MS = 500L
        // A latest bucket older than this reads as no current value.
        private const val STALE_MS = 3000L
        // "tick" is the tick spacing, sized so a window fits four:
        // 1m→15s, 2m→30s, 5m→60s, 10m→120s.
        private val RANGES = arrayOf(
            Range(60, 15, R.id.live_range_1m),
            Range(120, 30, R.id.live_range_2m),
            Range(300, 60, R.id.live_range_5m),
            Range(600, 120, R.id.live_range_10m),
        )
        /**
         * The window of the CPU, RAM and connection charts: one minute, whatever range is picked.
         */
        private const val SPARKLINE_MS = 60 * 1000L
    }
}

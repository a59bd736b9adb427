/*
 * Gives typed access to sixteen views of the layout_live_graphs layout plus its LinearLayout root.
 * These include four LiveChartView charts, a MaterialButtonToggleGroup and four range buttons
 * bound one by one. Both inflate forms end in bind, which looks each view up by id in a fixed
 * sequence. bind stops at the first view that is absent and throws with its resource name; only a
 * full set reaches the private constructor. Since the constructor is private and the fields final,
 * every binding holds non-null references that stay fixed for its lifetime.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.LiveChartView;

public final class LayoutLiveGraphsBinding {
    /**
     * Exposed only through getRoot; bind casts the incoming root to LinearLayout when building the
     * binding, after all sixteen lookups.
     */
    private final LinearLayout rootView;

    public final TextView liveColumnDown;

    public final TextView liveColumnUp;

    public final LiveChartView liveConnectionsChart;

    public final TextView liveConnectionsValue;

    public final LiveChartView liveCpuChart;

    public final TextView liveCpuValue;

    public final LinearLayout liveLegend;

    public final LiveChartView liveRamChart;

    public final TextView liveRamValue;

    /**
     * The toggle group and each of the four range buttons are found by separate ids, so a layout
     * lacking any one of them makes bind fail.
     */
    public final MaterialButtonToggleGroup liveRange;

    public final MaterialButton liveRange10m;

    public final MaterialButton liveRange1m;

    public final MaterialButton liveRange2m;

    public final MaterialButton liveRange5m;

    public final NestedScrollView liveScroll;

    public final LiveChartView liveTrafficChart;

    /**
     * Parameters follow the same order as bind's lookups; adding a view means keeping a field, a
     * parameter, an assignment and a lookup in step.
     */
    private LayoutLiveGraphsBinding(LinearLayout rootView, TextView liveColumnDown,
            TextView liveColumnUp, LiveChartView liveConnectionsChart, TextView liveConnectionsValue,
            LiveChartView liveCpuChart, TextView liveCpuValue, LinearLayout liveLegend,
            LiveChartView liveRamChart, TextView liveRamValue, MaterialButtonToggleGroup liveRange,
            MaterialButton liveRange10m, MaterialButton liveRange1m, MaterialButton liveRange2m,
            MaterialButton liveRange5m, NestedScrollView liveScroll,
            LiveChartView liveTrafficChart) {
        this.rootView = rootView;
        this.liveColumnDown = liveColumnDown;
        this.liveColumnUp = liveColumnUp;
        this.liveConnectionsChart = liveConnectionsChart;
        this.liveConnectionsValue = liveConnectionsValue;
        this.liveCpuChart = liveCpuChart;
        this.liveCpuValue = liveCpuValue;
        this.liveLegend = liveLegend;
        this.liveRamChart = liveRamChart;
        this.liveRamValue = liveRamValue;
        this.liveRange = liveRange;
        this.liveRange10m = liveRange10m;
        this.liveRange1m = liveRange1m;
        this.liveRange2m = liveRange2m;
        this.liveRange5m = liveRange5m;
        this.liveScroll = liveScroll;
        this.liveTrafficChart = liveTrafficChart;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutLiveGraphsBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attaching off, so the caller must put getRoot() into a
        // hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutLiveGraphsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The third argument is always false here; attaching, when requested, is done by the
        // addView below, which requires parent to be non-null.
        View root = inflater.inflate(R.layout.layout_live_graphs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs on the root after any attaching, so a failed lookup throws while the root is
        // already inside parent.
        return bind(root);
    }

    @NonNull
    public static LayoutLiveGraphsBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then names that view.
        int id;
        missingId: {
            // Lookups run in the field names' text order, which checks live_range_10m before
            // live_range_1m; when several views are absent, only the first in this sequence is
            // named.
            id = R.id.live_column_down;
            TextView liveColumnDown = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveColumnDown == null) {
                break missingId;
            }

            id = R.id.live_column_up;
            TextView liveColumnUp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveColumnUp == null) {
                break missingId;
            }

            id = R.id.live_connections_chart;
            LiveChartView liveConnectionsChart = (LiveChartView) ViewBindings.findChildViewById(rootView, id);
            if (liveConnectionsChart == null) {
                break missingId;
            }

            id = R.id.live_connections_value;
            TextView liveConnectionsValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveConnectionsValue == null) {
                break missingId;
            }

            id = R.id.live_cpu_chart;
            LiveChartView liveCpuChart = (LiveChartView) ViewBindings.findChildViewById(rootView, id);
            if (liveCpuChart == null) {
                break missingId;
            }

            id = R.id.live_cpu_value;
            TextView liveCpuValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveCpuValue == null) {
                break missingId;
            }

            id = R.id.live_legend;
            LinearLayout liveLegend = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (liveLegend == null) {
                break missingId;
            }

            id = R.id.live_ram_chart;
            LiveChartView liveRamChart = (LiveChartView) ViewBindings.findChildViewById(rootView, id);
            if (liveRamChart == null) {
                break missingId;
            }

            id = R.id.live_ram_value;
            TextView liveRamValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveRamValue == null) {
                break missingId;
            }

            id = R.id.live_range;
            // The cast checks only the runtime class, so a view of another type under this id
            // throws ClassCastException rather than taking the missing-view path.
            MaterialButtonToggleGroup liveRange = (MaterialButtonToggleGroup) ViewBindings.findChildViewById(rootView, id);
            if (liveRange == null) {
                break missingId;
            }

            id = R.id.live_range_10m;
            MaterialButton liveRange10m = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (liveRange10m == null) {
                break missingId;
            }

            id = R.id.live_range_1m;
            MaterialButton liveRange1m = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (liveRange1m == null) {
                break missingId;
            }

            id = R.id.live_range_2m;
            MaterialButton liveRange2m = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (liveRange2m == null) {
                break missingId;
            }

            id = R.id.live_range_5m;
            MaterialButton liveRange5m = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (liveRange5m == null) {
                break missingId;
            }

            id = R.id.live_scroll;
            NestedScrollView liveScroll = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (liveScroll == null) {
                break missingId;
            }

            id = R.id.live_traffic_chart;
            LiveChartView liveTrafficChart = (LiveChartView) ViewBindings.findChildViewById(rootView, id);
            if (liveTrafficChart == null) {
                break missingId;
            }

            // The sixteen checked views and the cast root go to the constructor in the same order
            // as its parameter list.
            return new LayoutLiveGraphsBinding((LinearLayout) rootView, liveColumnDown, liveColumnUp,
                    liveConnectionsChart, liveConnectionsValue, liveCpuChart, liveCpuValue,
                    liveLegend, liveRamChart, liveRamValue, liveRange, liveRange10m, liveRange1m,
                    liveRange2m, liveRange5m, liveScroll, liveTrafficChart);
        }
        // Example: if live_cpu_value is the first absent view, the five lookups before it succeed,
        // id holds R.id.live_cpu_value at the break, and its resource name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

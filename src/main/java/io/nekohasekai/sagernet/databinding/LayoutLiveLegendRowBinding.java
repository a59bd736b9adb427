/*
 * Gives typed access to the four views of the layout_live_legend_row layout under its LinearLayout
 * root. inflate builds that layout, and bind looks up liveLegendDot, liveLegendDown,
 * liveLegendName and liveLegendUp in that order. bind throws with the first absent view's name;
 * otherwise the private constructor stores all four in final fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutLiveLegendRowBinding {
    private final LinearLayout rootView;

    /**
     * Typed as plain View, so any view class under this id is accepted.
     */
    public final View liveLegendDot;

    public final TextView liveLegendDown;

    public final TextView liveLegendName;

    public final TextView liveLegendUp;

    private LayoutLiveLegendRowBinding(LinearLayout rootView, View liveLegendDot,
            TextView liveLegendDown, TextView liveLegendName, TextView liveLegendUp) {
        this.rootView = rootView;
        this.liveLegendDot = liveLegendDot;
        this.liveLegendDown = liveLegendDown;
        this.liveLegendName = liveLegendName;
        this.liveLegendUp = liveLegendUp;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutLiveLegendRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutLiveLegendRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching, if requested, happens through addView below rather than through the inflater,
        // and needs a non-null parent.
        View root = inflater.inflate(R.layout.layout_live_legend_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutLiveLegendRowBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then names that view.
        int id;
        missingId: {
            id = R.id.live_legend_dot;
            // No cast is applied here, so this lookup can only fail by the id being absent.
            View liveLegendDot = ViewBindings.findChildViewById(rootView, id);
            if (liveLegendDot == null) {
                break missingId;
            }

            id = R.id.live_legend_down;
            TextView liveLegendDown = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveLegendDown == null) {
                break missingId;
            }

            id = R.id.live_legend_name;
            TextView liveLegendName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveLegendName == null) {
                break missingId;
            }

            id = R.id.live_legend_up;
            TextView liveLegendUp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveLegendUp == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only at this point, after all four lookups have
            // succeeded.
            return new LayoutLiveLegendRowBinding((LinearLayout) rootView, liveLegendDot,
                    liveLegendDown, liveLegendName, liveLegendUp);
        }
        // Example: with the dot and down views present and the name view missing, id is
        // R.id.live_legend_name at the break, so the thrown message names that resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Gives typed access to the views of the layout_ip_lists layout, rooted at a CoordinatorLayout.
 * inflate builds that layout and passes the root to bind. bind checks empty, importing and list in
 * turn and throws, naming the first one absent, before the private constructor can run. The
 * coordinator field needs no lookup because it is the root itself.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutIpListsBinding {
    private final CoordinatorLayout rootView;

    /**
     * Same object as rootView; bind assigns both from the one root view.
     */
    public final CoordinatorLayout coordinator;

    public final TextView empty;

    public final LinearProgressIndicator importing;

    public final RecyclerView list;

    private LayoutIpListsBinding(CoordinatorLayout rootView, CoordinatorLayout coordinator,
            TextView empty, LinearProgressIndicator importing, RecyclerView list) {
        this.rootView = rootView;
        this.coordinator = coordinator;
        this.empty = empty;
        this.importing = importing;
        this.list = list;
    }

    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutIpListsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root is built detached, and the attach step in the three-argument
        // form is skipped.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutIpListsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent is passed only for layout params; adding to it happens separately below, only
        // when attachToParent is true, and then parent must be non-null.
        View root = inflater.inflate(R.layout.layout_ip_lists, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutIpListsBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then names that view.
        int id;
        missingId: {
            // Cast before any lookup, so a root that is not a CoordinatorLayout fails with
            // ClassCastException ahead of the missing-view checks.
            CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

            id = R.id.empty;
            TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.importing;
            LinearProgressIndicator importing = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
            if (importing == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            return new LayoutIpListsBinding((CoordinatorLayout) rootView, coordinator, empty,
                    importing, list);
        }
        // Example: if only list is absent, the first two checks pass, id holds R.id.list, and the
        // message carries that resource's name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

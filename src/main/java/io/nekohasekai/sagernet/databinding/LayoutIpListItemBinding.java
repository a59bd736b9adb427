/*
 * Gives typed access to the views of the layout_ip_list_item layout, whose root is a
 * MaterialCardView. Both inflate methods end in bind. bind looks up the eight child views by id,
 * stops at the first one that is absent and throws with that view's resource name. When all are
 * found, bind hands them to the private constructor. Because construction only happens after every
 * lookup succeeds, each public field of a returned binding is non-null and keeps pointing at the
 * same view for the binding's life.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutIpListItemBinding {
    /**
     * Private, so callers reach the root only through getRoot; it is the same object bind
     * received, cast to MaterialCardView.
     */
    private final MaterialCardView rootView;

    public final AppCompatImageView edit;

    public final TextView listError;

    public final TextView listName;

    public final TextView listStatus;

    public final TextView listSubtitle;

    public final AppCompatImageView options;

    public final AppCompatImageView refresh;

    public final LinearProgressIndicator refreshProgress;

    /**
     * Private so that bind is the only path to an instance, which keeps its null checks ahead of
     * every construction.
     */
    private LayoutIpListItemBinding(MaterialCardView rootView, AppCompatImageView edit,
            TextView listError, TextView listName, TextView listStatus, TextView listSubtitle,
            AppCompatImageView options, AppCompatImageView refresh,
            LinearProgressIndicator refreshProgress) {
        this.rootView = rootView;
        this.edit = edit;
        this.listError = listError;
        this.listName = listName;
        this.listStatus = listStatus;
        this.listSubtitle = listSubtitle;
        this.options = options;
        this.refresh = refresh;
        this.refreshProgress = refreshProgress;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutIpListItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attaching off, so the root comes back detached and the
        // caller must add it to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutIpListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching is requested, so the parent only
        // supplies layout params here and the explicit addView below does the attaching.
        View root = inflater.inflate(R.layout.layout_ip_list_item, parent, false);
        // Attaching requires a non-null parent; with attachToParent true and parent null, addView
        // throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after the root has been added, so a missing child throws while the root is
        // already attached to parent.
        return bind(root);
    }

    @NonNull
    public static LayoutIpListItemBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then names that view.
        int id;
        missingId: {
            id = R.id.edit;
            // The cast only checks the runtime class: a view of another type under this id raises
            // ClassCastException instead of reaching the missing-view path.
            AppCompatImageView edit = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (edit == null) {
                break missingId;
            }

            id = R.id.list_error;
            TextView listError = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (listError == null) {
                break missingId;
            }

            id = R.id.list_name;
            TextView listName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (listName == null) {
                break missingId;
            }

            id = R.id.list_status;
            TextView listStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (listStatus == null) {
                break missingId;
            }

            id = R.id.list_subtitle;
            TextView listSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (listSubtitle == null) {
                break missingId;
            }

            id = R.id.options;
            AppCompatImageView options = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (options == null) {
                break missingId;
            }

            id = R.id.refresh;
            AppCompatImageView refresh = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (refresh == null) {
                break missingId;
            }

            id = R.id.refresh_progress;
            LinearProgressIndicator refreshProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
            if (refreshProgress == null) {
                break missingId;
            }

            // The root itself is cast rather than looked up, so bind fails with ClassCastException
            // when given a root that is not a MaterialCardView.
            return new LayoutIpListItemBinding((MaterialCardView) rootView, edit, listError,
                    listName, listStatus, listSubtitle, options, refresh, refreshProgress);
        }
        // Example: if edit, list_error and list_name exist but list_status does not, the last
        // assignment before the break leaves id equal to R.id.list_status, and getResourceName
        // turns that number into the name shown in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Gives typed access to nine views of the layout_logcat layout under its LinearLayout root. Among
 * them are a search EditText, case and regex MaterialButtons, a MaterialButtonToggleGroup, a
 * match-count TextView, an ExtendedFloatingActionButton, a ScrollView and a TextView. Both inflate
 * forms pass the built root to bind, which checks each view by id in a fixed sequence. bind throws
 * with the resource name of the first absent view. Only a complete set reaches the private
 * constructor, so each public field of a binding is non-null and final.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import io.nekohasekai.sagernet.R;

public final class LayoutLogcatBinding {
    private final LinearLayout rootView;

    public final LinearLayout logFilterBar;

    public final ExtendedFloatingActionButton logJumpLatest;

    public final TextView logMatchCount;

    public final EditText logSearch;

    public final MaterialButton logSearchCase;

    public final MaterialButtonToggleGroup logSearchOptions;

    public final MaterialButton logSearchRegex;

    /**
     * The field name follows the id R.id.scroolview that bind looks up for it.
     */
    public final ScrollView scroolview;

    public final TextView textview;

    /**
     * Takes views in the order bind finds them; each new view needs a field, a parameter, an
     * assignment and a lookup added together.
     */
    private LayoutLogcatBinding(LinearLayout rootView, LinearLayout logFilterBar,
            ExtendedFloatingActionButton logJumpLatest, TextView logMatchCount, EditText logSearch,
            MaterialButton logSearchCase, MaterialButtonToggleGroup logSearchOptions,
            MaterialButton logSearchRegex, ScrollView scroolview, TextView textview) {
        this.rootView = rootView;
        this.logFilterBar = logFilterBar;
        this.logJumpLatest = logJumpLatest;
        this.logMatchCount = logMatchCount;
        this.logSearch = logSearch;
        this.logSearchCase = logSearchCase;
        this.logSearchOptions = logSearchOptions;
        this.logSearchRegex = logSearchRegex;
        this.scroolview = scroolview;
        this.textview = textview;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutLogcatBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the returned root sits outside any hierarchy until
        // the caller adds getRoot() somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutLogcatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches here; parent only informs layout params, and the addView
        // below attaches on request, requiring a non-null parent.
        View root = inflater.inflate(R.layout.layout_logcat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutLogcatBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then names that view.
        int id;
        missingId: {
            id = R.id.log_filter_bar;
            LinearLayout logFilterBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (logFilterBar == null) {
                break missingId;
            }

            id = R.id.log_jump_latest;
            // The cast fails with ClassCastException if the view under this id is not an
            // ExtendedFloatingActionButton, bypassing the missing-id message.
            ExtendedFloatingActionButton logJumpLatest = (ExtendedFloatingActionButton) ViewBindings.findChildViewById(rootView, id);
            if (logJumpLatest == null) {
                break missingId;
            }

            id = R.id.log_match_count;
            TextView logMatchCount = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (logMatchCount == null) {
                break missingId;
            }

            id = R.id.log_search;
            EditText logSearch = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (logSearch == null) {
                break missingId;
            }

            id = R.id.log_search_case;
            MaterialButton logSearchCase = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (logSearchCase == null) {
                break missingId;
            }

            id = R.id.log_search_options;
            // The toggle group and both option buttons are checked separately, so a layout lacking
            // any of the three makes bind throw.
            MaterialButtonToggleGroup logSearchOptions = (MaterialButtonToggleGroup) ViewBindings.findChildViewById(rootView, id);
            if (logSearchOptions == null) {
                break missingId;
            }

            id = R.id.log_search_regex;
            MaterialButton logSearchRegex = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (logSearchRegex == null) {
                break missingId;
            }

            id = R.id.scroolview;
            ScrollView scroolview = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scroolview == null) {
                break missingId;
            }

            id = R.id.textview;
            TextView textview = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textview == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only after all nine lookups pass, so a missing
            // child is reported before a root of the wrong type.
            return new LayoutLogcatBinding((LinearLayout) rootView, logFilterBar, logJumpLatest,
                    logMatchCount, logSearch, logSearchCase, logSearchOptions, logSearchRegex,
                    scroolview, textview);
        }
        // Example: if log_search_options is the first absent view, the five lookups before it
        // pass, id equals R.id.log_search_options, and its resource name ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Gives typed access to the views of the layout_json_editor layout. These are a LinearLayout root
 * and four views found by id: a JsonCodeEditor, a status TextView, a HorizontalScrollView and a
 * LinearLayout named symbols. inflate builds the layout, and bind checks the four views, throwing
 * with the name of the first one absent. Only when all are found does the private constructor run.
 * jsonRoot is the root itself, not a looked-up view.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.json.JsonCodeEditor;

public final class LayoutJsonEditorBinding {
    private final LinearLayout rootView;

    public final JsonCodeEditor editor;

    /**
     * Same object as rootView; bind takes it from the root instead of an id, so it can never be
     * the missing view.
     */
    public final LinearLayout jsonRoot;

    public final TextView status;

    public final HorizontalScrollView symbolScroll;

    public final LinearLayout symbols;

    private LayoutJsonEditorBinding(LinearLayout rootView, JsonCodeEditor editor,
            LinearLayout jsonRoot, TextView status, HorizontalScrollView symbolScroll,
            LinearLayout symbols) {
        this.rootView = rootView;
        this.editor = editor;
        this.jsonRoot = jsonRoot;
        this.status = status;
        this.symbolScroll = symbolScroll;
        this.symbols = symbols;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutJsonEditorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutJsonEditorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Layout params come from parent when one is given; attaching is left to the addView call,
        // which runs only on request and needs parent non-null.
        View root = inflater.inflate(R.layout.layout_json_editor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutJsonEditorBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then names that view.
        int id;
        missingId: {
            id = R.id.editor;
            // A view under R.id.editor that is not a JsonCodeEditor causes ClassCastException here
            // rather than the missing-view exception.
            JsonCodeEditor editor = (JsonCodeEditor) ViewBindings.findChildViewById(rootView, id);
            if (editor == null) {
                break missingId;
            }

            // This cast comes after the editor lookup, so a missing editor is reported before a
            // wrongly typed root is noticed.
            LinearLayout jsonRoot = (LinearLayout) rootView;

            id = R.id.status;
            TextView status = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.symbol_scroll;
            HorizontalScrollView symbolScroll = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
            if (symbolScroll == null) {
                break missingId;
            }

            id = R.id.symbols;
            LinearLayout symbols = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (symbols == null) {
                break missingId;
            }

            return new LayoutJsonEditorBinding((LinearLayout) rootView, editor, jsonRoot, status,
                    symbolScroll, symbols);
        }
        // Example: with editor and status present but symbol_scroll missing, id is
        // R.id.symbol_scroll when the block is left, so that name is what the message shows.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

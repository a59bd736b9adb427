/*
 * Binds the R.layout.layout_password_dialog tree, a ScrollView holding a TextInputEditText and a
 * TextView. inflate inflates without attaching and then defers to bind. bind finds both children,
 * edit before message, and builds the binding, or throws a NullPointerException naming whichever
 * id was missing first.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

public final class LayoutPasswordDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText edit;

  @NonNull
  public final TextView message;

  private LayoutPasswordDialogBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText edit, @NonNull TextView message) {
    this.rootView = rootView;
    this.edit = edit;
    this.message = message;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_password_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPasswordDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Both ids come from android.R rather than the app's own R, so the layout must declare them
      // with the framework id names for these lookups to succeed.
      id = android.R.id.edit;
      TextInputEditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = android.R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root must be a ScrollView for this cast to
      // pass.
      return new LayoutPasswordDialogBinding((ScrollView) rootView, edit, message);
    }
    // If both views are absent, only edit is reported, because its lookup runs first and breaks
    // out before message is tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the remote route prompt, whose root is a NestedScrollView, with its auto-update checkbox
 * and message text; bind returns only when both children are found.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteRemotePromptBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Resolved as a MaterialCheckBox here, while the header binding resolves the same id name
   * auto_update as a SwitchMaterial.
   */
  @NonNull
  public final MaterialCheckBox autoUpdate;

  @NonNull
  public final TextView message;

  private LayoutRouteRemotePromptBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialCheckBox autoUpdate, @NonNull TextView message) {
    this.rootView = rootView;
    this.autoUpdate = autoUpdate;
    this.message = message;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteRemotePromptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRouteRemotePromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching through addView needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.layout_route_remote_prompt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRouteRemotePromptBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If only message is missing, auto_update passes and the break at message leaves id =
      // R.id.message.
      id = R.id.auto_update;
      MaterialCheckBox autoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (autoUpdate == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // The root must be a NestedScrollView, or this cast throws ClassCastException.
      return new LayoutRouteRemotePromptBinding((NestedScrollView) rootView, autoUpdate, message);
    }
    // Runs only after a break; names the missing child in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the R.layout.layout_notification_actions tree, whose root is a NestedScrollView, and
 * exposes its single LinearLayout named actions. inflate builds the tree and passes it to bind.
 * bind looks up that one child and either constructs the binding or throws a NullPointerException
 * naming the missing id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutNotificationActionsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout actions;

  private LayoutNotificationActionsBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actions) {
    this.rootView = rootView;
    this.actions = actions;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNotificationActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNotificationActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call, so a true attachToParent is handled only by
    // addView below, and that call needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_notification_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNotificationActionsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so it must be a NestedScrollView or this line
      // throws ClassCastException.
      return new LayoutNotificationActionsBinding((NestedScrollView) rootView, actions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

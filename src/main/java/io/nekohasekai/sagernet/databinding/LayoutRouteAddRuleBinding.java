/*
 * Wraps a layout whose root is a MaterialCardView and exposes nothing but that root. bind needs no
 * child lookups, so it only rejects a null root and casts.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteAddRuleBinding {
  @NonNull
  private final MaterialCardView rootView;

  private LayoutRouteAddRuleBinding(@NonNull MaterialCardView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteAddRuleBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout_* attributes are dropped and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRouteAddRuleBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // parent carries no @Nullable here, yet the one-argument overload passes null; that is valid
    // only while attachToParent is false.
    View root = inflater.inflate(R.layout.layout_route_add_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRouteAddRuleBinding bind(@NonNull View rootView) {
    // In Java, casting null succeeds, so without this check a null root would yield a binding
    // whose getRoot() returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a MaterialCardView throws ClassCastException here.
    return new LayoutRouteAddRuleBinding((MaterialCardView) rootView);
  }
}

/*
 * Binds a card layout, layout_route_tester_step, that holds four text views: rule, action, details
 * and raw. inflate builds the layout, and bind looks up each view by id, returning a binding only
 * when all four are present.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteTesterStepBinding implements ViewBinding {
  /**
   * bind casts the root to MaterialCardView, so the step layout must have a card as its root or
   * bind throws ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final TextView details;

  @NonNull
  public final TextView raw;

  @NonNull
  public final TextView rule;

  private LayoutRouteTesterStepBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView action, @NonNull TextView details, @NonNull TextView raw,
      @NonNull TextView rule) {
    this.rootView = rootView;
    this.action = action;
    this.details = details;
    this.raw = raw;
    this.rule = rule;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteTesterStepBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent. The inflater attaches nothing itself, so the
   * returned view is the card root that bind needs.
   */
  @NonNull
  public static LayoutRouteTesterStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_route_tester_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run action, details, raw, rule. The first missing view ends the block with id set to
   * it, so a layout lacking both raw and rule reports only raw.
   */
  @NonNull
  public static LayoutRouteTesterStepBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.raw;
      TextView raw = ViewBindings.findChildViewById(rootView, id);
      if (raw == null) {
        break missingId;
      }

      id = R.id.rule;
      TextView rule = ViewBindings.findChildViewById(rootView, id);
      if (rule == null) {
        break missingId;
      }

      return new LayoutRouteTesterStepBinding((MaterialCardView) rootView, action, details, raw,
          rule);
    }
    // id holds the failed lookup here, and its resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

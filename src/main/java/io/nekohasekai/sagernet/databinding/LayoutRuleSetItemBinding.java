/*
 * Binds one rule-set row: a LinearLayout holding a checkbox and text views for the name and
 * source. inflate builds it from layout_rule_set_item and bind resolves it, failing with a
 * NullPointerException that names the first missing child.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;

import io.nekohasekai.sagernet.R;

public final class LayoutRuleSetItemBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the row layout's root must be a LinearLayout or bind
   * throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCheckBox check;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView source;

  private LayoutRuleSetItemBinding(@NonNull LinearLayout rootView, @NonNull MaterialCheckBox check,
      @NonNull TextView name, @NonNull TextView source) {
    this.rootView = rootView;
    this.check = check;
    this.name = name;
    this.source = source;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRuleSetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Needs a non-null parent when attachToParent is true, because the attach is done here with
   * addView rather than by the inflater.
   */
  @NonNull
  public static LayoutRuleSetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_rule_set_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks check, name and source in that order. If name and source are both missing, id stops at
   * name and only that name appears in the error.
   */
  @NonNull
  public static LayoutRuleSetItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.check;
      MaterialCheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.source;
      TextView source = ViewBindings.findChildViewById(rootView, id);
      if (source == null) {
        break missingId;
      }

      return new LayoutRuleSetItemBinding((LinearLayout) rootView, check, name, source);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

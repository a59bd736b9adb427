/*
 * Wraps one inflated route-rule list item: a card holding a drag handle, an issue icon, an enabled
 * checkbox, and text views for the rule's name, summary, action, disabled state and issue. The
 * views are exposed as public final fields. The inflate overloads build the tree from
 * layout_route_rule_item and pass it to bind. bind looks up each child by id and either returns a
 * fully populated binding or throws.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteRuleItemBinding implements ViewBinding {
  /**
   * bind casts the passed root to MaterialCardView, so the layout's root must be a card; any other
   * root type makes bind throw ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView dragHandle;

  @NonNull
  public final ImageView issueIcon;

  @NonNull
  public final TextView ruleAction;

  @NonNull
  public final TextView ruleDisabled;

  @NonNull
  public final MaterialCheckBox ruleEnabled;

  @NonNull
  public final TextView ruleIssue;

  @NonNull
  public final TextView ruleName;

  @NonNull
  public final TextView ruleSummary;

  /**
   * Private, so bind is the only way to get an instance, and every field has already been checked
   * non-null before it reaches here.
   */
  private LayoutRouteRuleItemBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView dragHandle, @NonNull ImageView issueIcon, @NonNull TextView ruleAction,
      @NonNull TextView ruleDisabled, @NonNull MaterialCheckBox ruleEnabled,
      @NonNull TextView ruleIssue, @NonNull TextView ruleName, @NonNull TextView ruleSummary) {
    this.rootView = rootView;
    this.dragHandle = dragHandle;
    this.issueIcon = issueIcon;
    this.ruleAction = ruleAction;
    this.ruleDisabled = ruleDisabled;
    this.ruleEnabled = ruleEnabled;
    this.ruleIssue = ruleIssue;
    this.ruleName = ruleName;
    this.ruleSummary = ruleSummary;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteRuleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRouteRuleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout's own root rather than the
    // parent, which is the view bind needs; the parent still supplies layout params, and attaching
    // is done by hand below.
    View root = inflater.inflate(R.layout.layout_route_rule_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the eight children in a fixed order, and the first one not found ends the labeled block
   * with id still holding its resource id. For example, if rule_enabled and rule_name are both
   * absent, lookups stop at rule_enabled and only that name appears in the message.
   */
  @NonNull
  public static LayoutRouteRuleItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.drag_handle;
      ImageView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.issue_icon;
      ImageView issueIcon = ViewBindings.findChildViewById(rootView, id);
      if (issueIcon == null) {
        break missingId;
      }

      id = R.id.rule_action;
      TextView ruleAction = ViewBindings.findChildViewById(rootView, id);
      if (ruleAction == null) {
        break missingId;
      }

      id = R.id.rule_disabled;
      TextView ruleDisabled = ViewBindings.findChildViewById(rootView, id);
      if (ruleDisabled == null) {
        break missingId;
      }

      id = R.id.rule_enabled;
      MaterialCheckBox ruleEnabled = ViewBindings.findChildViewById(rootView, id);
      if (ruleEnabled == null) {
        break missingId;
      }

      id = R.id.rule_issue;
      TextView ruleIssue = ViewBindings.findChildViewById(rootView, id);
      if (ruleIssue == null) {
        break missingId;
      }

      id = R.id.rule_name;
      TextView ruleName = ViewBindings.findChildViewById(rootView, id);
      if (ruleName == null) {
        break missingId;
      }

      id = R.id.rule_summary;
      TextView ruleSummary = ViewBindings.findChildViewById(rootView, id);
      if (ruleSummary == null) {
        break missingId;
      }

      return new LayoutRouteRuleItemBinding((MaterialCardView) rootView, dragHandle, issueIcon,
          ruleAction, ruleDisabled, ruleEnabled, ruleIssue, ruleName, ruleSummary);
    }
    // Reached only through a break, so id is the lookup that failed; getResourceName turns it into
    // a package:type/name string for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

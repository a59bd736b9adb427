/*
 * Binds the subscription details layout: a NestedScrollView root containing a title TextView, two
 * LinearLayouts, a Space and two MaterialButtons. inflate loads
 * R.layout.layout_subscription_details and delegates to bind, which can also be called directly on
 * an existing root. bind looks up all six children in turn and throws on the first one missing, so
 * the private constructor only receives non-null views and each public field is assigned once.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class LayoutSubscriptionDetailsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Public final like the other children, so it can be read from outside but is never reassigned
   * after construction.
   */
  @NonNull
  public final Space subDetailsButtonGap;

  @NonNull
  public final LinearLayout subDetailsButtons;

  @NonNull
  public final LinearLayout subDetailsRows;

  @NonNull
  public final MaterialButton subDetailsSupport;

  @NonNull
  public final TextView subDetailsTitle;

  @NonNull
  public final MaterialButton subDetailsWebsite;

  /**
   * Only bind calls this, and only after all six lookups returned non-null.
   */
  private LayoutSubscriptionDetailsBinding(@NonNull NestedScrollView rootView,
      @NonNull Space subDetailsButtonGap, @NonNull LinearLayout subDetailsButtons,
      @NonNull LinearLayout subDetailsRows, @NonNull MaterialButton subDetailsSupport,
      @NonNull TextView subDetailsTitle, @NonNull MaterialButton subDetailsWebsite) {
    this.rootView = rootView;
    this.subDetailsButtonGap = subDetailsButtonGap;
    this.subDetailsButtons = subDetailsButtons;
    this.subDetailsRows = subDetailsRows;
    this.subDetailsSupport = subDetailsSupport;
    this.subDetailsTitle = subDetailsTitle;
    this.subDetailsWebsite = subDetailsWebsite;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSubscriptionDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root gets no layout params from a parent and is
    // not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSubscriptionDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so root is the scroll view itself, which bind casts. The parent still
    // supplies layout params when non-null.
    View root = inflater.inflate(R.layout.layout_subscription_details, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSubscriptionDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is sub_details_button_gap, buttons, rows, support, title, website, and id keeps
    // the current id. With both support and website missing, the exception names support.
    missingId: {
      id = R.id.sub_details_button_gap;
      Space subDetailsButtonGap = ViewBindings.findChildViewById(rootView, id);
      if (subDetailsButtonGap == null) {
        break missingId;
      }

      id = R.id.sub_details_buttons;
      LinearLayout subDetailsButtons = ViewBindings.findChildViewById(rootView, id);
      if (subDetailsButtons == null) {
        break missingId;
      }

      id = R.id.sub_details_rows;
      LinearLayout subDetailsRows = ViewBindings.findChildViewById(rootView, id);
      if (subDetailsRows == null) {
        break missingId;
      }

      id = R.id.sub_details_support;
      MaterialButton subDetailsSupport = ViewBindings.findChildViewById(rootView, id);
      if (subDetailsSupport == null) {
        break missingId;
      }

      id = R.id.sub_details_title;
      TextView subDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (subDetailsTitle == null) {
        break missingId;
      }

      id = R.id.sub_details_website;
      MaterialButton subDetailsWebsite = ViewBindings.findChildViewById(rootView, id);
      if (subDetailsWebsite == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a NestedScrollView.
      return new LayoutSubscriptionDetailsBinding((NestedScrollView) rootView, subDetailsButtonGap,
          subDetailsButtons, subDetailsRows, subDetailsSupport, subDetailsTitle, subDetailsWebsite);
    }
    // Turns the failing id into its resource name for the exception text, so the message
    // identifies the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dashboard layout, rooted at a LinearLayout, to ten typed child views: two frames, a
 * progress container with a text, a scroll view, an image, a title and a text, and two buttons.
 * inflate turns the layout resource into a view tree and hands it to bind. bind looks each child
 * up in a fixed order and calls the private constructor only after all ten are found. As a result,
 * every public field of an instance is non-null and refers to a view found under getRoot().
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class LayoutDashboardBinding implements ViewBinding {
  /**
   * Exposed through getRoot and typed as LinearLayout, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout dashboardContent;

  @NonNull
  public final ScrollView dashboardMessage;

  @NonNull
  public final MaterialButton dashboardMessageAction;

  @NonNull
  public final AppCompatImageView dashboardMessageIcon;

  @NonNull
  public final MaterialButton dashboardMessageSecondary;

  @NonNull
  public final TextView dashboardMessageText;

  @NonNull
  public final TextView dashboardMessageTitle;

  @NonNull
  public final LinearLayout dashboardProgress;

  @NonNull
  public final TextView dashboardProgressText;

  @NonNull
  public final FrameLayout dashboardWeb;

  private LayoutDashboardBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout dashboardContent, @NonNull ScrollView dashboardMessage,
      @NonNull MaterialButton dashboardMessageAction,
      @NonNull AppCompatImageView dashboardMessageIcon,
      @NonNull MaterialButton dashboardMessageSecondary, @NonNull TextView dashboardMessageText,
      @NonNull TextView dashboardMessageTitle, @NonNull LinearLayout dashboardProgress,
      @NonNull TextView dashboardProgressText, @NonNull FrameLayout dashboardWeb) {
    this.rootView = rootView;
    this.dashboardContent = dashboardContent;
    this.dashboardMessage = dashboardMessage;
    this.dashboardMessageAction = dashboardMessageAction;
    this.dashboardMessageIcon = dashboardMessageIcon;
    this.dashboardMessageSecondary = dashboardMessageSecondary;
    this.dashboardMessageText = dashboardMessageText;
    this.dashboardMessageTitle = dashboardMessageTitle;
    this.dashboardProgress = dashboardProgress;
    this.dashboardProgressText = dashboardProgressText;
    this.dashboardWeb = dashboardWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attaching is
    // left to the addView below, so attachToParent set to true with a null parent fails there.
    View root = inflater.inflate(R.layout.layout_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDashboardBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.dashboard_content;
      FrameLayout dashboardContent = ViewBindings.findChildViewById(rootView, id);
      if (dashboardContent == null) {
        break missingId;
      }

      id = R.id.dashboard_message;
      ScrollView dashboardMessage = ViewBindings.findChildViewById(rootView, id);
      if (dashboardMessage == null) {
        break missingId;
      }

      id = R.id.dashboard_message_action;
      MaterialButton dashboardMessageAction = ViewBindings.findChildViewById(rootView, id);
      if (dashboardMessageAction == null) {
        break missingId;
      }

      id = R.id.dashboard_message_icon;
      AppCompatImageView dashboardMessageIcon = ViewBindings.findChildViewById(rootView, id);
      if (dashboardMessageIcon == null) {
        break missingId;
      }

      id = R.id.dashboard_message_secondary;
      MaterialButton dashboardMessageSecondary = ViewBindings.findChildViewById(rootView, id);
      if (dashboardMessageSecondary == null) {
        break missingId;
      }

      id = R.id.dashboard_message_text;
      TextView dashboardMessageText = ViewBindings.findChildViewById(rootView, id);
      if (dashboardMessageText == null) {
        break missingId;
      }

      id = R.id.dashboard_message_title;
      TextView dashboardMessageTitle = ViewBindings.findChildViewById(rootView, id);
      if (dashboardMessageTitle == null) {
        break missingId;
      }

      id = R.id.dashboard_progress;
      LinearLayout dashboardProgress = ViewBindings.findChildViewById(rootView, id);
      if (dashboardProgress == null) {
        break missingId;
      }

      id = R.id.dashboard_progress_text;
      TextView dashboardProgressText = ViewBindings.findChildViewById(rootView, id);
      if (dashboardProgressText == null) {
        break missingId;
      }

      // Last lookup: a missing web frame still aborts the binding, and the nine views already
      // found are dropped with it.
      id = R.id.dashboard_web;
      FrameLayout dashboardWeb = ViewBindings.findChildViewById(rootView, id);
      if (dashboardWeb == null) {
        break missingId;
      }

      // Every lookup succeeded. The cast demands a LinearLayout root, so binding a view of another
      // type throws ClassCastException at this point.
      return new LayoutDashboardBinding((LinearLayout) rootView, dashboardContent, dashboardMessage,
          dashboardMessageAction, dashboardMessageIcon, dashboardMessageSecondary,
          dashboardMessageText, dashboardMessageTitle, dashboardProgress, dashboardProgressText,
          dashboardWeb);
    }
    // Only break statements reach here, leaving id set to the failed lookup. getResourceName turns
    // that id into a readable name of the form package:id/dashboard_web for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

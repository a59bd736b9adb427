/*
 * Binds widget_status, a FrameLayout root holding an icon, title and subtitle text views, previous
 * and next image buttons, and a LinearLayout toggle. inflate builds the layout and hands the root
 * to bind, which sets background to the root itself and then looks up six child IDs in a fixed
 * order. The first missing child makes bind throw a NullPointerException naming its ID; otherwise
 * all seven fields are filled.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class WidgetStatusBinding implements ViewBinding {
  /**
   * Private and returned by getRoot; it is the same object that the public background field refers
   * to.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Taken from the root by a cast rather than by an ID lookup, so it is the same FrameLayout that
   * getRoot returns.
   */
  @NonNull
  public final FrameLayout background;

  @NonNull
  public final ImageView widgetIcon;

  @NonNull
  public final ImageButton widgetNext;

  @NonNull
  public final ImageButton widgetPrevious;

  @NonNull
  public final TextView widgetSubtitle;

  @NonNull
  public final TextView widgetTitle;

  @NonNull
  public final LinearLayout widgetToggle;

  /**
   * Private, so instances come only from bind, after every child lookup has succeeded.
   */
  private WidgetStatusBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout background,
      @NonNull ImageView widgetIcon, @NonNull ImageButton widgetNext,
      @NonNull ImageButton widgetPrevious, @NonNull TextView widgetSubtitle,
      @NonNull TextView widgetTitle, @NonNull LinearLayout widgetToggle) {
    this.rootView = rootView;
    this.background = background;
    this.widgetIcon = widgetIcon;
    this.widgetNext = widgetNext;
    this.widgetPrevious = widgetPrevious;
    this.widgetSubtitle = widgetSubtitle;
    this.widgetTitle = widgetTitle;
    this.widgetToggle = widgetToggle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the FrameLayout root that bind casts, not
    // the parent.
    View root = inflater.inflate(R.layout.widget_status, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, because addView is called on
      // it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetStatusBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Lookups run in a fixed order and the first null ends the block; for example, with both
    // widget_next and widget_previous missing, only widget_next is reported.
    missingId: {
      // A cast, not a lookup, so id is not set and this step cannot reach the missing-view path; a
      // non-FrameLayout root throws ClassCastException here, before any child is checked.
      FrameLayout background = (FrameLayout) rootView;

      id = R.id.widget_icon;
      ImageView widgetIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetIcon == null) {
        break missingId;
      }

      id = R.id.widget_next;
      ImageButton widgetNext = ViewBindings.findChildViewById(rootView, id);
      if (widgetNext == null) {
        break missingId;
      }

      id = R.id.widget_previous;
      ImageButton widgetPrevious = ViewBindings.findChildViewById(rootView, id);
      if (widgetPrevious == null) {
        break missingId;
      }

      id = R.id.widget_subtitle;
      TextView widgetSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetSubtitle == null) {
        break missingId;
      }

      id = R.id.widget_title;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      id = R.id.widget_toggle;
      LinearLayout widgetToggle = ViewBindings.findChildViewById(rootView, id);
      if (widgetToggle == null) {
        break missingId;
      }

      // Reached after all six lookups succeed; rootView is passed twice, as the root and as
      // background.
      return new WidgetStatusBinding((FrameLayout) rootView, background, widgetIcon, widgetNext,
          widgetPrevious, widgetSubtitle, widgetTitle, widgetToggle);
    }
    // id holds the last ID assigned, the one that failed, and getResourceName gives it in
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

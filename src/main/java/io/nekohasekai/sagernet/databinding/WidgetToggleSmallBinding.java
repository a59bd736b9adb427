/*
 * Binds the widget_toggle_small layout in the same way as the full toggle binding, but with only
 * the icon and state children and no title. inflate creates the tree unattached, optionally adds
 * it to the parent, and hands it to bind. bind resolves each child by id, failing on the first one
 * missing. The root FrameLayout is exposed both as background and through getRoot.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class WidgetToggleSmallBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout background;

  @NonNull
  public final ImageView widgetIcon;

  @NonNull
  public final TextView widgetState;

  private WidgetToggleSmallBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout background,
      @NonNull ImageView widgetIcon, @NonNull TextView widgetState) {
    this.rootView = rootView;
    this.background = background;
    this.widgetIcon = widgetIcon;
    this.widgetState = widgetState;
  }

  @NonNull
  public View getRoot() {
    return getRoot_2();
  }

  @NonNull
  public FrameLayout getRoot_2() {
    return rootView;
  }

  @NonNull
  public static WidgetToggleSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetToggleSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false here makes inflate return the layout root; attaching is done by hand
    // afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.widget_toggle_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetToggleSmallBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming exactly the child that was
    // not found.
    missingId: {
      // The root itself is the background; a non-FrameLayout root fails here with
      // ClassCastException before any child lookup.
      FrameLayout background = (FrameLayout) rootView;

      id = R.id.widget_icon;
      ImageView widgetIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetIcon == null) {
        break missingId;
      }

      id = R.id.widget_state;
      TextView widgetState = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetState == null) {
        break missingId;
      }

      return new WidgetToggleSmallBinding((FrameLayout) rootView, background, widgetIcon,
          widgetState);
    }
    // The resource name, rather than the raw integer, goes into the message so the missing view is
    // recognisable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

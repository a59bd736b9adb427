/*
 * Binds the views of the widget_toggle layout to typed fields. inflate builds the view tree
 * without attaching it, adds it to the parent if asked, then passes the root to bind. bind looks
 * up the icon, state and title children by id and throws if any is absent. The root FrameLayout
 * also serves as the background field, and getRoot returns it as a plain View by delegating to
 * getRoot_2.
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

public final class WidgetToggleBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout background;

  @NonNull
  public final ImageView widgetIcon;

  @NonNull
  public final TextView widgetState;

  @NonNull
  public final TextView widgetTitle;

  private WidgetToggleBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout background,
      @NonNull ImageView widgetIcon, @NonNull TextView widgetState,
      @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.background = background;
    this.widgetIcon = widgetIcon;
    this.widgetState = widgetState;
    this.widgetTitle = widgetTitle;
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
  public static WidgetToggleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding afterwards still uses parent for layout
    // params, but makes inflate return the layout root rather than the parent; parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.widget_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetToggleBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup break out with id still holding the missing
    // child's id, so a single error path can name whichever view was absent first.
    missingId: {
      // The root doubles as background; the cast throws ClassCastException if the layout root is
      // not a FrameLayout.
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

      id = R.id.widget_title;
      TextView widgetTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      return new WidgetToggleBinding((FrameLayout) rootView, background, widgetIcon, widgetState,
          widgetTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

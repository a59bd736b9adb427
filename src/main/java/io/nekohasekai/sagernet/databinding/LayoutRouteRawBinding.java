/*
 * Binds the raw route card by finding a notice text view, a rawRoute text view and a
 * HorizontalScrollView by id, and throws naming the first id that is missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteRawBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView notice;

  @NonNull
  public final TextView rawRoute;

  /**
   * Found by its own id, separately from rawRoute; bind does not check that rawRoute sits inside
   * this scroll view.
   */
  @NonNull
  public final HorizontalScrollView rawScroll;

  private LayoutRouteRawBinding(@NonNull MaterialCardView rootView, @NonNull TextView notice,
      @NonNull TextView rawRoute, @NonNull HorizontalScrollView rawScroll) {
    this.rootView = rootView;
    this.notice = notice;
    this.rawRoute = rawRoute;
    this.rawScroll = rawScroll;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteRawBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRouteRawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is attached here only when attachToParent is true, which requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.layout_route_raw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRouteRawBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order matters for the error: if notice and raw_scroll are both absent, the break fires
      // here with id = R.id.notice.
      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.raw_route;
      TextView rawRoute = ViewBindings.findChildViewById(rootView, id);
      if (rawRoute == null) {
        break missingId;
      }

      id = R.id.raw_scroll;
      HorizontalScrollView rawScroll = ViewBindings.findChildViewById(rootView, id);
      if (rawScroll == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a MaterialCardView.
      return new LayoutRouteRawBinding((MaterialCardView) rootView, notice, rawRoute, rawScroll);
    }
    // Reached only by a break; turns the failing id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds layout_vpn_auth, a LinearLayout root whose descendants are seven text views, three
 * buttons, a LinearProgressIndicator, a NestedScrollView and a LinearLayout container, into one
 * final public field per view. The inflate overloads inflate that layout and hand its root to
 * bind, and bind also accepts a root inflated elsewhere. bind checks thirteen IDs in a fixed order
 * and throws a NullPointerException naming the first missing one. A binding is therefore either
 * fully populated or never created.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutVpnAuthBinding implements ViewBinding {
  /**
   * Private and returned by getRoot, typed as LinearLayout because the layout's root element is
   * cast to that type in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView banner;

  @NonNull
  public final TextView endpoint;

  @NonNull
  public final TextView error;

  @NonNull
  public final LinearLayout fields;

  @NonNull
  public final TextView message;

  @NonNull
  public final Button negative;

  @NonNull
  public final Button neutral;

  @NonNull
  public final Button positive;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView url;

  /**
   * Private, so only bind creates instances, and it does so only after all thirteen child lookups
   * have returned non-null views.
   */
  private LayoutVpnAuthBinding(@NonNull LinearLayout rootView, @NonNull TextView banner,
      @NonNull TextView endpoint, @NonNull TextView error, @NonNull LinearLayout fields,
      @NonNull TextView message, @NonNull Button negative, @NonNull Button neutral,
      @NonNull Button positive, @NonNull LinearProgressIndicator progress,
      @NonNull NestedScrollView scroll, @NonNull TextView status, @NonNull TextView title,
      @NonNull TextView url) {
    this.rootView = rootView;
    this.banner = banner;
    this.endpoint = endpoint;
    this.error = error;
    this.fields = fields;
    this.message = message;
    this.negative = negative;
    this.neutral = neutral;
    this.positive = positive;
    this.progress = progress;
    this.scroll = scroll;
    this.status = status;
    this.title = title;
    this.url = url;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVpnAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent: no layout params are taken from a parent and the root is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVpnAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so that the returned view is the layout root that bind
    // needs; with true, inflate would return parent instead.
    View root = inflater.inflate(R.layout.layout_vpn_auth, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it with no
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVpnAuthBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Lookups follow a fixed order and the first null stops the block; for example, if message and
    // url were both missing, only message would be named, because it comes first.
    missingId: {
      id = R.id.banner;
      TextView banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.endpoint;
      TextView endpoint = ViewBindings.findChildViewById(rootView, id);
      if (endpoint == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.fields;
      LinearLayout fields = ViewBindings.findChildViewById(rootView, id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.negative;
      Button negative = ViewBindings.findChildViewById(rootView, id);
      if (negative == null) {
        break missingId;
      }

      id = R.id.neutral;
      Button neutral = ViewBindings.findChildViewById(rootView, id);
      if (neutral == null) {
        break missingId;
      }

      id = R.id.positive;
      Button positive = ViewBindings.findChildViewById(rootView, id);
      if (positive == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // scroll is looked up like any other child rather than taken from the root, because the root
      // here is the LinearLayout and the NestedScrollView sits beneath it.
      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.url;
      TextView url = ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; the cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new LayoutVpnAuthBinding((LinearLayout) rootView, banner, endpoint, error, fields,
          message, negative, neutral, positive, progress, scroll, status, title, url);
    }
    // id holds the ID whose lookup failed, and getResourceName turns it into package:type/entry
    // form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

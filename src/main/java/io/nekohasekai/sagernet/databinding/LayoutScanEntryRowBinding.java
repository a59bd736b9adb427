/*
 * Gives typed access to a scan entry row layout: a LinearLayout root holding four TextViews.
 * Callers can go through inflate, which hands the new root to bind, or call bind directly on a
 * root they already have. bind looks up each child by id and throws on the first one that is
 * absent, so an instance holds only non-null views.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

public final class LayoutScanEntryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView first;

  @NonNull
  public final TextView port;

  @NonNull
  public final TextView second;

  /**
   * Private, so instances come only from bind, after every child lookup has succeeded.
   */
  private LayoutScanEntryRowBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull TextView first, @NonNull TextView port, @NonNull TextView second) {
    this.rootView = rootView;
    this.address = address;
    this.first = first;
    this.port = port;
    this.second = second;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutScanEntryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutScanEntryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned View is the row's own root, which bind needs. The
    // parent, when given, only supplies layout params, and attaching happens just below.
    View root = inflater.inflate(R.layout.layout_scan_entry_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutScanEntryRowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order address, first, port, second. id keeps the last id tried, so if
    // both port and second are missing the exception names port.
    missingId: {
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.first;
      TextView first = ViewBindings.findChildViewById(rootView, id);
      if (first == null) {
        break missingId;
      }

      id = R.id.port;
      TextView port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }

      id = R.id.second;
      TextView second = ViewBindings.findChildViewById(rootView, id);
      if (second == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new LayoutScanEntryRowBinding((LinearLayout) rootView, address, first, port, second);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds a single IP-list entry row, a LinearLayout holding address and metrics text views, to
 * public final fields. inflate creates the row, and bind throws if either text view is absent,
 * naming the first one checked.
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

import io.nekohasekai.sagernet.R;

public final class LayoutIpListEntryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView metrics;

  /**
   * Private. bind calls it only after both views have been found.
   */
  private LayoutIpListEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull TextView metrics) {
    this.rootView = rootView;
    this.address = address;
    this.metrics = metrics;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the row gets default layout params and stays detached.
   */
  @NonNull
  public static LayoutIpListEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutIpListEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_ip_list_entry, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutIpListEntryBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // address is checked before metrics, so when both are missing the message names address.
    missingId: {
      id = R.id.address;
      TextView address = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.metrics;
      TextView metrics = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (metrics == null) {
        break missingId;
      }

      // The cast happens last, so a root that is not a LinearLayout throws ClassCastException only
      // after both lookups succeed.
      return new LayoutIpListEntryBinding((LinearLayout) rootView, address, metrics);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the stats bar content layout, a LinearLayout whose four TextViews are exposed as
 * exitCountry, rx, status and tx. Creation goes through inflate and then bind, or straight to bind
 * for a root the caller already has. bind resolves every child by id before constructing, and the
 * constructor is reachable only from there.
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

public final class LayoutStatsBarContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView exitCountry;

  @NonNull
  public final TextView rx;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView tx;

  /**
   * Stores the looked-up views. Only bind calls this, once all four are non-null.
   */
  private LayoutStatsBarContentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView exitCountry, @NonNull TextView rx, @NonNull TextView status,
      @NonNull TextView tx) {
    this.rootView = rootView;
    this.exitCountry = exitCountry;
    this.rx = rx;
    this.status = status;
    this.tx = tx;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutStatsBarContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutStatsBarContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, is used for layout params only, since attachToRoot is false. This keeps
    // root as the layout's own top view for bind.
    View root = inflater.inflate(R.layout.layout_stats_bar_content, parent, false);
    // With attachToParent true the caller must pass a non-null parent, because addView is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutStatsBarContentBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked as exit_country, rx, status, tx, and the first null result breaks out.
    // A layout missing both rx and tx therefore reports rx.
    missingId: {
      id = R.id.exit_country;
      TextView exitCountry = ViewBindings.findChildViewById(rootView, id);
      if (exitCountry == null) {
        break missingId;
      }

      id = R.id.rx;
      TextView rx = ViewBindings.findChildViewById(rootView, id);
      if (rx == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tx;
      TextView tx = ViewBindings.findChildViewById(rootView, id);
      if (tx == null) {
        break missingId;
      }

      return new LayoutStatsBarContentBinding((LinearLayout) rootView, exitCountry, rx, status, tx);
    }
    // Reached only through a break, with id set to the id whose lookup came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the DNS server dialog layout, a LinearLayout root, to a TextInputLayout and a
 * TextInputEditText. inflate builds the tree from the layout resource and defers to bind, which
 * creates the binding only after both views are found.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutDnsServerDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText server;

  @NonNull
  public final TextInputLayout serverLayout;

  private LayoutDnsServerDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText server, @NonNull TextInputLayout serverLayout) {
    this.rootView = rootView;
    this.server = server;
    this.serverLayout = serverLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDnsServerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDnsServerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here. Attaching happens in the addView
    // below, so a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_dns_server_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDnsServerDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      // server is looked up before server_layout, so if both are missing, the message names
      // server.
      id = R.id.server;
      TextInputEditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.server_layout;
      TextInputLayout serverLayout = ViewBindings.findChildViewById(rootView, id);
      if (serverLayout == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after both lookups
      // succeeded.
      return new LayoutDnsServerDialogBinding((LinearLayout) rootView, server, serverLayout);
    }
    // Only break statements reach this line, with id holding the failed lookup; its resource name
    // is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

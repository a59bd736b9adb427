/*
 * Binds one DNS server row layout, a LinearLayout root, to four children: the address and note
 * texts, a drag image and a remove image button. inflate creates the row from the layout resource
 * and hands it to bind. bind finds all four children before constructing the binding, and getRoot
 * returns the bound row itself.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutDnsServerRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final ImageView drag;

  @NonNull
  public final TextView note;

  @NonNull
  public final ImageButton remove;

  private LayoutDnsServerRowBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull ImageView drag, @NonNull TextView note, @NonNull ImageButton remove) {
    this.rootView = rootView;
    this.address = address;
    this.drag = drag;
    this.note = note;
    this.remove = remove;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDnsServerRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDnsServerRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the row layout params suited to that parent
    // without adding it. The addView below attaches it only when asked, which then requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.layout_dns_server_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDnsServerRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.drag;
      ImageView drag = ViewBindings.findChildViewById(rootView, id);
      if (drag == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.remove;
      ImageButton remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException once all four
      // children were found.
      return new LayoutDnsServerRowBinding((LinearLayout) rootView, address, drag, note, remove);
    }
    // Only break statements reach here, leaving id at the failed lookup; its resource name goes
    // into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

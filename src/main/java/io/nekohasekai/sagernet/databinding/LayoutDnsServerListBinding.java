/*
 * Binds the DNS server list layout, rooted at a LinearLayout, to five typed children: an add
 * button, the empty, error and race hint texts, and a RecyclerView of servers. inflate creates the
 * tree from the layout resource and passes it to bind. bind finds every child before the private
 * constructor runs, so each public field of an instance is non-null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutDnsServerListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button add;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView error;

  @NonNull
  public final TextView raceHint;

  @NonNull
  public final RecyclerView servers;

  private LayoutDnsServerListBinding(@NonNull LinearLayout rootView, @NonNull Button add,
      @NonNull TextView empty, @NonNull TextView error, @NonNull TextView raceHint,
      @NonNull RecyclerView servers) {
    this.rootView = rootView;
    this.add = add;
    this.empty = empty;
    this.error = error;
    this.raceHint = raceHint;
    this.servers = servers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDnsServerListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDnsServerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The root is attached below just when attachToParent
    // is true, which then needs parent to be non-null.
    View root = inflater.inflate(R.layout.layout_dns_server_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDnsServerListBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.add;
      Button add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.race_hint;
      TextView raceHint = ViewBindings.findChildViewById(rootView, id);
      if (raceHint == null) {
        break missingId;
      }

      id = R.id.servers;
      RecyclerView servers = ViewBindings.findChildViewById(rootView, id);
      if (servers == null) {
        break missingId;
      }

      // All five lookups succeeded. The cast requires a LinearLayout root, so any other root type
      // throws ClassCastException here.
      return new LayoutDnsServerListBinding((LinearLayout) rootView, add, empty, error, raceHint,
          servers);
    }
    // Reached only by a break: id still holds the failed lookup, and getResourceName turns it into
    // a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the IP-list edit screen and one fast-scroll list found by id. The root CoordinatorLayout
 * is exposed both through getRoot and as the coordinator field. inflate creates the view, and bind
 * checks that the list exists or throws with its id name.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

public final class LayoutIpListEditBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The same object as rootView. bind fills it from the cast root, not from an id lookup.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final FastScrollRecyclerView list;

  private LayoutIpListEditBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinator, @NonNull FastScrollRecyclerView list) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.list = list;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutIpListEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutIpListEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_ip_list_edit, parent, false);
    // attachToParent true requires a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutIpListEditBinding bind(@NonNull View rootView) {
    // Holds the id being searched, so the code after the labeled block can name it if the list is
    // missing.
    int id;
    missingId: {
      // This cast runs first, so a root that is not a CoordinatorLayout throws ClassCastException
      // before the list lookup.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.list;
      FastScrollRecyclerView list = (FastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      return new LayoutIpListEditBinding((CoordinatorLayout) rootView, coordinator, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the view tree of R.layout.layout_main in an object whose fields point straight at its
 * drawer, coordinator layouts, service button with its progress ring, two navigation views and
 * stats bar. A caller either uses inflate, which inflates the layout without attaching, optionally
 * adds the root to the parent and hands it to bind, or calls bind directly on a root it already
 * has. bind resolves each child by id in a fixed order and constructs the binding only after all
 * of them are found. If any is absent, it throws a NullPointerException naming the first id it
 * could not resolve.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.ServiceButton;
import io.nekohasekai.sagernet.widget.StatsBar;

public final class LayoutMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ServiceButton fab;

  @NonNull
  public final CircularProgressIndicator fabProgress;

  @NonNull
  public final CoordinatorLayout fragmentHolder;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final NavigationView navViewBlack;

  @NonNull
  public final StatsBar stats;

  /**
   * Private, so bind is the only way to build an instance, and the non-null contract on each field
   * rests on the lookups bind has already done.
   */
  private LayoutMainBinding(@NonNull DrawerLayout rootView, @NonNull CoordinatorLayout coordinator,
      @NonNull DrawerLayout drawerLayout, @NonNull ServiceButton fab,
      @NonNull CircularProgressIndicator fabProgress, @NonNull CoordinatorLayout fragmentHolder,
      @NonNull NavigationView navView, @NonNull NavigationView navViewBlack,
      @NonNull StatsBar stats) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.drawerLayout = drawerLayout;
    this.fab = fab;
    this.fabProgress = fabProgress;
    this.fragmentHolder = fragmentHolder;
    this.navView = navView;
    this.navViewBlack = navViewBlack;
    this.stats = stats;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root takes no layout params from a container and is not attached, so
    // the caller must add it to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params and attach is always false here, so attaching
    // happens solely through the explicit addView; attachToParent true with a null parent ends in
    // a NullPointerException on that call.
    View root = inflater.inflate(R.layout.layout_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      // The drawer needs no lookup because it is the root itself, so drawerLayout and rootView
      // name the same object. A root of any other type fails this cast with ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fab;
      ServiceButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.fabProgress;
      CircularProgressIndicator fabProgress = ViewBindings.findChildViewById(rootView, id);
      if (fabProgress == null) {
        break missingId;
      }

      id = R.id.fragment_holder;
      CoordinatorLayout fragmentHolder = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHolder == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.nav_view_black;
      NavigationView navViewBlack = ViewBindings.findChildViewById(rootView, id);
      if (navViewBlack == null) {
        break missingId;
      }

      id = R.id.stats;
      StatsBar stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      return new LayoutMainBinding((DrawerLayout) rootView, coordinator, drawerLayout, fab,
          fabProgress, fragmentHolder, navView, navViewBlack, stats);
    }
    // id still holds the value set just before the failed lookup, so the message names the first
    // missing view. For example, a layout lacking fab reports fab even if stats is also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

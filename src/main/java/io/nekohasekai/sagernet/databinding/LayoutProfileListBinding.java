/*
 * Binds the profile list layout to typed references: a fast-scroll recycler view plus a scroll
 * view holding an icon, a title, a hint text and a Material button. Both inflate overloads build
 * the view tree and then delegate to bind, which is also the entry point for a root inflated
 * elsewhere. bind resolves every required child once, so callers reach these views through final
 * fields instead of repeated searches. The object keeps only references and holds no other state.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

public final class LayoutProfileListBinding {
  /**
   * Same object that was handed to bind, cast to FrameLayout; getRoot returns it unchanged so
   * callers can attach or measure the whole layout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FastScrollRecyclerView configurationList;

  @NonNull
  public final ScrollView profilesEmpty;

  @NonNull
  public final TextView profilesEmptyHint;

  @NonNull
  public final AppCompatImageView profilesEmptyIcon;

  @NonNull
  public final TextView profilesEmptyTitle;

  @NonNull
  public final MaterialButton profilesEmptyUpdate;

  private LayoutProfileListBinding(@NonNull FrameLayout rootView,
      @NonNull FastScrollRecyclerView configurationList, @NonNull ScrollView profilesEmpty,
      @NonNull TextView profilesEmptyHint, @NonNull AppCompatImageView profilesEmptyIcon,
      @NonNull TextView profilesEmptyTitle, @NonNull MaterialButton profilesEmptyUpdate) {
    this.rootView = rootView;
    this.configurationList = configurationList;
    this.profilesEmpty = profilesEmpty;
    this.profilesEmptyHint = profilesEmptyHint;
    this.profilesEmptyIcon = profilesEmptyIcon;
    this.profilesEmptyTitle = profilesEmptyTitle;
    this.profilesEmptyUpdate = profilesEmptyUpdate;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProfileListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater ignores the root's layout_* attributes and attaches
    // nothing, so the caller must place getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed but attaching is forced off, so the inflater builds layout params for
    // that parent while still returning the layout's own root; attaching happens separately below.
    View root = inflater.inflate(R.layout.layout_profile_list, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProfileListBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // Lookups run in a fixed order, so only the first absent view is reported: if both
    // profiles_empty and profiles_empty_update are missing, id still holds profiles_empty when the
    // block exits.
    missingId: {
      id = R.id.configuration_list;
      // Each cast assumes the id belongs to the expected widget type; a view of another type under
      // this id throws ClassCastException instead of the missing-view error.
      FastScrollRecyclerView configurationList = (FastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (configurationList == null) {
        break missingId;
      }

      id = R.id.profiles_empty;
      ScrollView profilesEmpty = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (profilesEmpty == null) {
        break missingId;
      }

      id = R.id.profiles_empty_hint;
      TextView profilesEmptyHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (profilesEmptyHint == null) {
        break missingId;
      }

      id = R.id.profiles_empty_icon;
      AppCompatImageView profilesEmptyIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (profilesEmptyIcon == null) {
        break missingId;
      }

      id = R.id.profiles_empty_title;
      TextView profilesEmptyTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (profilesEmptyTitle == null) {
        break missingId;
      }

      id = R.id.profiles_empty_update;
      MaterialButton profilesEmptyUpdate = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (profilesEmptyUpdate == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the root cast throws ClassCastException if the
      // top view is not a FrameLayout.
      return new LayoutProfileListBinding((FrameLayout) rootView, configurationList, profilesEmpty,
          profilesEmptyHint, profilesEmptyIcon, profilesEmptyTitle, profilesEmptyUpdate);
    }
    // getResourceName expands the numeric id into its package:type/name form, so the message
    // identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the rule-set picker screen: a CoordinatorLayout root with an app bar, a collapsing toolbar
 * and a toolbar, a header and a search field, a fast-scroll list, and separate loading and
 * empty-catalog views. inflate builds the tree from layout_rule_set_picker, and bind finds the
 * eight children by id. Holders of the binding therefore get a non-null reference to each view, or
 * bind throws naming the first absent one.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

public final class LayoutRuleSetPickerBinding implements ViewBinding {
  /**
   * bind casts the passed root to CoordinatorLayout, so a layout with any other root type makes
   * bind throw ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView catalogEmpty;

  @NonNull
  public final CollapsingToolbarLayout collapsing;

  @NonNull
  public final LinearLayout header;

  /**
   * Typed as the fast-scroll library's RecyclerView subclass, so the view with the list id must be
   * of that class; otherwise assigning the looked-up view to this type throws ClassCastException.
   */
  @NonNull
  public final FastScrollRecyclerView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final MaterialToolbar toolbar;

  private LayoutRuleSetPickerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull TextView catalogEmpty,
      @NonNull CollapsingToolbarLayout collapsing, @NonNull LinearLayout header,
      @NonNull FastScrollRecyclerView list, @NonNull LinearLayout loading,
      @NonNull TextInputEditText search, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.catalogEmpty = catalogEmpty;
    this.collapsing = collapsing;
    this.header = header;
    this.list = list;
    this.loading = loading;
    this.search = search;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRuleSetPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since addView is called on it directly. The
   * inflater is told not to attach, so root is the picker's own root view.
   */
  @NonNull
  public static LayoutRuleSetPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_rule_set_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run appbar, catalog_empty, collapsing, header, list, loading, search, toolbar, and the
   * first null breaks out with id set to that view. For example, a layout missing both header and
   * toolbar reports header, because the lookups stop there.
   */
  @NonNull
  public static LayoutRuleSetPickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.catalog_empty;
      TextView catalogEmpty = ViewBindings.findChildViewById(rootView, id);
      if (catalogEmpty == null) {
        break missingId;
      }

      id = R.id.collapsing;
      CollapsingToolbarLayout collapsing = ViewBindings.findChildViewById(rootView, id);
      if (collapsing == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.list;
      FastScrollRecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new LayoutRuleSetPickerBinding((CoordinatorLayout) rootView, appbar, catalogEmpty,
          collapsing, header, list, loading, search, toolbar);
    }
    // Reached only by a break; the resource name of id makes the exception message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

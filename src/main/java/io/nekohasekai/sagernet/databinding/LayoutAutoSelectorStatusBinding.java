/*
 * Binds the auto-selector status panel under a LinearLayout root: several text views, a header
 * row, a progress indicator, a RecyclerView and two buttons. inflate builds the panel and hands it
 * to bind, which looks up nine children by id and throws at the first one absent. The root view is
 * reachable twice, through getRoot and through the public root field, and both hold the same
 * object.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutAutoSelectorStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton automatic;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView footer;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView headline;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final MaterialButton recheck;

  /**
   * Filled from the same rootView as getRoot, so changing one changes what the other shows.
   */
  @NonNull
  public final LinearLayout root;

  /**
   * Private and called only from bind, after each lookup has returned non-null.
   */
  private LayoutAutoSelectorStatusBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton automatic, @NonNull TextView detail, @NonNull TextView empty,
      @NonNull TextView footer, @NonNull LinearLayout header, @NonNull TextView headline,
      @NonNull RecyclerView list, @NonNull LinearProgressIndicator progress,
      @NonNull MaterialButton recheck, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.automatic = automatic;
    this.detail = detail;
    this.empty = empty;
    this.footer = footer;
    this.header = header;
    this.headline = headline;
    this.list = list;
    this.progress = progress;
    this.recheck = recheck;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAutoSelectorStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAutoSelectorStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps the returned view the panel itself; addView below attaches it
    // only when the caller asks.
    View root = inflater.inflate(R.layout.layout_auto_selector_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The nine ids are checked in alphabetical field order, from automatic through recheck, and the
   * first one missing stops the search.
   */
  @NonNull
  public static LayoutAutoSelectorStatusBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with its id when the view is missing.
    int id;
    missingId: {
      // The lookup searches only the descendants of rootView, so a view with this id elsewhere in
      // the window is not found.
      id = R.id.automatic;
      MaterialButton automatic = ViewBindings.findChildViewById(rootView, id);
      if (automatic == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.footer;
      TextView footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.headline;
      TextView headline = ViewBindings.findChildViewById(rootView, id);
      if (headline == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recheck;
      MaterialButton recheck = ViewBindings.findChildViewById(rootView, id);
      if (recheck == null) {
        break missingId;
      }

      // root is not looked up because the search covers only children. The cast runs after all
      // nine child checks, so a non-LinearLayout root throws ClassCastException only once every
      // child has been found.
      LinearLayout root = (LinearLayout) rootView;

      return new LayoutAutoSelectorStatusBinding((LinearLayout) rootView, automatic, detail, empty,
          footer, header, headline, list, progress, recheck, root);
    }
    // If both progress and recheck are missing, id is still R.id.progress at the break, so the
    // message names progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds layout_warp_finder, whose CoordinatorLayout root holds two LinearLayout containers, a
 * filter edit field, a RecyclerView, two buttons, a progress row with its indicator and label, and
 * several text views. The inflate overloads inflate the layout and forward its root to bind, which
 * fills sixteen final fields. Fifteen of them come from ID lookups checked in a fixed order, and
 * coordinator is the root itself. If any lookup returns null, bind throws a NullPointerException
 * naming that ID, so it never returns a partly bound instance.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

public final class LayoutWarpFinderBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; it is the same object that the public coordinator field
   * holds.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout body;

  @NonNull
  public final LinearLayout buttons;

  /**
   * Set from the root by a cast rather than by an ID lookup, so getRoot() and coordinator return
   * the same CoordinatorLayout.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextInputEditText filter;

  @NonNull
  public final TextView found;

  @NonNull
  public final RecyclerView hits;

  @NonNull
  public final TextView lossColumn;

  @NonNull
  public final TextView notices;

  @NonNull
  public final TextView placeholder;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final LinearLayout progressRow;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final Button run;

  @NonNull
  public final TextView status;

  @NonNull
  public final Button use;

  /**
   * Private, so the only way to obtain an instance is through bind, after each lookup has returned
   * a view.
   */
  private LayoutWarpFinderBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout body,
      @NonNull LinearLayout buttons, @NonNull CoordinatorLayout coordinator,
      @NonNull TextView detail, @NonNull TextInputEditText filter, @NonNull TextView found, @NonNull RecyclerView hits,
      @NonNull TextView lossColumn, @NonNull TextView notices, @NonNull TextView placeholder,
      @NonNull LinearProgressIndicator progress, @NonNull LinearLayout progressRow,
      @NonNull TextView progressText, @NonNull Button run, @NonNull TextView status,
      @NonNull Button use) {
    this.rootView = rootView;
    this.body = body;
    this.buttons = buttons;
    this.coordinator = coordinator;
    this.detail = detail;
    this.filter = filter;
    this.found = found;
    this.hits = hits;
    this.lossColumn = lossColumn;
    this.notices = notices;
    this.placeholder = placeholder;
    this.progress = progress;
    this.progressRow = progressRow;
    this.progressText = progressText;
    this.run = run;
    this.status = status;
    this.use = use;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutWarpFinderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutWarpFinderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the CoordinatorLayout root, which bind casts;
    // with true it would return parent and the cast would fail.
    View root = inflater.inflate(R.layout.layout_warp_finder, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // unguarded.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutWarpFinderBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // The first null lookup ends the block and names only that ID; for example, with both filter
    // and hits missing, the message names filter because it is checked earlier.
    missingId: {
      id = R.id.body;
      LinearLayout body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      // No lookup here: the root is cast directly, so id is not reassigned and this step cannot
      // reach the missing-view path; a root of another type throws ClassCastException instead.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.filter;
      TextInputEditText filter = ViewBindings.findChildViewById(rootView, id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.found;
      TextView found = ViewBindings.findChildViewById(rootView, id);
      if (found == null) {
        break missingId;
      }

      id = R.id.hits;
      RecyclerView hits = ViewBindings.findChildViewById(rootView, id);
      if (hits == null) {
        break missingId;
      }

      id = R.id.loss_column;
      TextView lossColumn = ViewBindings.findChildViewById(rootView, id);
      if (lossColumn == null) {
        break missingId;
      }

      id = R.id.notices;
      TextView notices = ViewBindings.findChildViewById(rootView, id);
      if (notices == null) {
        break missingId;
      }

      id = R.id.placeholder;
      TextView placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      // progress, progress_row and progress_text are three separate IDs, and each is required on
      // its own.
      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_row;
      LinearLayout progressRow = ViewBindings.findChildViewById(rootView, id);
      if (progressRow == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.run;
      Button run = ViewBindings.findChildViewById(rootView, id);
      if (run == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.use;
      Button use = ViewBindings.findChildViewById(rootView, id);
      if (use == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed; rootView is cast again and is the same
      // object passed as coordinator.
      return new LayoutWarpFinderBinding((CoordinatorLayout) rootView, body, buttons, coordinator,
          detail, filter, found, hits, lossColumn, notices, placeholder, progress, progressRow,
          progressText, run, status, use);
    }
    // id holds the ID whose lookup failed, and getResourceName gives its package:type/entry form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

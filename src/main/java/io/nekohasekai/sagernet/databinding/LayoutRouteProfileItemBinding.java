/*
 * Binds one route profile row: a card holding three image views, three text views for the
 * profile's name, remote and summary, and a linear progress indicator. inflate(inflater, parent,
 * attachToParent) inflates layout_route_profile_item and hands the root to bind. bind finds the
 * children in the same order as the fields and builds the binding only if all exist; otherwise it
 * throws with the first missing id's name.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteProfileItemBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * activeMark, edit and options share the type AppCompatImageView, so only the ids tell them
   * apart; swapped ids in the layout would still bind without error.
   */
  @NonNull
  public final AppCompatImageView activeMark;

  @NonNull
  public final AppCompatImageView edit;

  @NonNull
  public final AppCompatImageView options;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profileRemote;

  @NonNull
  public final TextView profileSummary;

  /**
   * Looked up by id like the text views; bind requires it to exist but sets none of its state.
   */
  @NonNull
  public final LinearProgressIndicator updateProgress;

  /**
   * Private; every instance comes from bind with all seven children non-null.
   */
  private LayoutRouteProfileItemBinding(@NonNull MaterialCardView rootView,
      @NonNull AppCompatImageView activeMark, @NonNull AppCompatImageView edit,
      @NonNull AppCompatImageView options, @NonNull TextView profileName,
      @NonNull TextView profileRemote, @NonNull TextView profileSummary,
      @NonNull LinearProgressIndicator updateProgress) {
    this.rootView = rootView;
    this.activeMark = activeMark;
    this.edit = edit;
    this.options = options;
    this.profileName = profileName;
    this.profileRemote = profileRemote;
    this.profileSummary = profileSummary;
    this.updateProgress = updateProgress;
  }

  /**
   * Returns the card passed to bind, the view a container should hold.
   */
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteProfileItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach; the caller adds getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRouteProfileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, parent only shapes the root's layout params and the caller
    // attaches the root later; with true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.layout_route_profile_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRouteProfileItemBinding bind(@NonNull View rootView) {
    // Holds the id currently being checked, so after a break it names the missing child.
    int id;
    missingId: {
      // Checks stop at the first null: if edit and update_progress are missing, active_mark
      // passes, the break fires at edit with id = R.id.edit, and update_progress is never checked.
      id = R.id.active_mark;
      AppCompatImageView activeMark = ViewBindings.findChildViewById(rootView, id);
      if (activeMark == null) {
        break missingId;
      }

      id = R.id.edit;
      AppCompatImageView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.options;
      AppCompatImageView options = ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profile_remote;
      TextView profileRemote = ViewBindings.findChildViewById(rootView, id);
      if (profileRemote == null) {
        break missingId;
      }

      id = R.id.profile_summary;
      TextView profileSummary = ViewBindings.findChildViewById(rootView, id);
      if (profileSummary == null) {
        break missingId;
      }

      id = R.id.update_progress;
      LinearProgressIndicator updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      // Needs the root to be a MaterialCardView, or this line throws ClassCastException.
      return new LayoutRouteProfileItemBinding((MaterialCardView) rootView, activeMark, edit,
          options, profileName, profileRemote, profileSummary, updateProgress);
    }
    // Only reached through a break; the resource name makes the exception say which child is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

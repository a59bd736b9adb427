/*
 * Binds the six text views of one auto-selector member row under a LinearLayout root, so a caller
 * can set each text directly. inflate builds the row from its layout and passes it to bind. bind
 * checks the ids in alphabetical field order and throws, naming the first one that is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutAutoSelectorMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every field is a TextView; what each one shows is set by the caller, not here.
   */
  @NonNull
  public final TextView age;

  @NonNull
  public final TextView latency;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView rank;

  @NonNull
  public final TextView tier;

  private LayoutAutoSelectorMemberBinding(@NonNull LinearLayout rootView, @NonNull TextView age,
      @NonNull TextView latency, @NonNull TextView name, @NonNull TextView note,
      @NonNull TextView rank, @NonNull TextView tier) {
    this.rootView = rootView;
    this.age = age;
    this.latency = latency;
    this.name = name;
    this.note = note;
    this.rank = rank;
    this.tier = tier;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the row's own width and height attributes produce no layout params, so a row
   * meant for a container should use the overload that takes a parent.
   */
  @NonNull
  public static LayoutAutoSelectorMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAutoSelectorMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated row, not parent, is returned and bound.
    View root = inflater.inflate(R.layout.layout_auto_selector_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAutoSelectorMemberBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with its id when the view is missing.
    int id;
    missingId: {
      // If age is present and latency is missing, the break leaves id at R.id.latency, and name,
      // note, rank and tier are never looked up.
      id = R.id.age;
      TextView age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.latency;
      TextView latency = ViewBindings.findChildViewById(rootView, id);
      if (latency == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.rank;
      TextView rank = ViewBindings.findChildViewById(rootView, id);
      if (rank == null) {
        break missingId;
      }

      id = R.id.tier;
      TextView tier = ViewBindings.findChildViewById(rootView, id);
      if (tier == null) {
        break missingId;
      }

      // The LinearLayout cast comes only after all six text views were found, so a wrong root type
      // shows up as ClassCastException, not as a missing id.
      return new LayoutAutoSelectorMemberBinding((LinearLayout) rootView, age, latency, name, note,
          rank, tier);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the tier editing form: a ScrollView root holding a group picker, a names field inside its
 * TextInputLayout, and a row with move up and move down buttons. inflate and bind work together as
 * in the sibling bindings. bind checks six ids in order and throws naming the first one missing;
 * otherwise the fields stay fixed for the life of the instance.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutAutoSelectorTierBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialAutoCompleteTextView group;

  /**
   * The container row for the two buttons; moveDown and moveUp are looked up from rootView, not
   * from inside move.
   */
  @NonNull
  public final LinearLayout move;

  @NonNull
  public final Button moveDown;

  @NonNull
  public final Button moveUp;

  @NonNull
  public final TextInputEditText names;

  /**
   * Bound separately from names, so layout-level calls such as setError go through namesLayout
   * while text is read from names.
   */
  @NonNull
  public final TextInputLayout namesLayout;

  private LayoutAutoSelectorTierBinding(@NonNull ScrollView rootView,
      @NonNull MaterialAutoCompleteTextView group, @NonNull LinearLayout move,
      @NonNull Button moveDown, @NonNull Button moveUp, @NonNull TextInputEditText names,
      @NonNull TextInputLayout namesLayout) {
    this.rootView = rootView;
    this.group = group;
    this.move = move;
    this.moveDown = moveDown;
    this.moveUp = moveUp;
    this.names = names;
    this.namesLayout = namesLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAutoSelectorTierBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static LayoutAutoSelectorTierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the form root itself is returned and cast to ScrollView in bind.
    View root = inflater.inflate(R.layout.layout_auto_selector_tier, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of lookups is group, move, move_down, move_up, names, names_layout; the first id
   * absent is the one reported.
   */
  @NonNull
  public static LayoutAutoSelectorTierBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with its id when the view is missing.
    int id;
    missingId: {
      id = R.id.group;
      MaterialAutoCompleteTextView group = ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
        break missingId;
      }

      id = R.id.move;
      LinearLayout move = ViewBindings.findChildViewById(rootView, id);
      if (move == null) {
        break missingId;
      }

      // Resource ids are snake case and fields camel case, so R.id.move_down fills moveDown.
      id = R.id.move_down;
      Button moveDown = ViewBindings.findChildViewById(rootView, id);
      if (moveDown == null) {
        break missingId;
      }

      id = R.id.move_up;
      Button moveUp = ViewBindings.findChildViewById(rootView, id);
      if (moveUp == null) {
        break missingId;
      }

      id = R.id.names;
      TextInputEditText names = ViewBindings.findChildViewById(rootView, id);
      if (names == null) {
        break missingId;
      }

      id = R.id.names_layout;
      TextInputLayout namesLayout = ViewBindings.findChildViewById(rootView, id);
      if (namesLayout == null) {
        break missingId;
      }

      // Runs only after all six lookups succeed; a root that is not a ScrollView throws
      // ClassCastException here.
      return new LayoutAutoSelectorTierBinding((ScrollView) rootView, group, move, moveDown, moveUp,
          names, namesLayout);
    }
    // With only names_layout missing, the five earlier lookups pass and id is R.id.names_layout
    // when the break reaches this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of layout_urltest_preference_dialog, a ScrollView root holding two LinearLayout
 * rows, a TextInputLayout and three TextInputEditText fields, to typed final fields so callers
 * skip repeated findViewById calls. Either inflate overload inflates the layout and passes its
 * root to bind, and bind can also wrap a root inflated elsewhere. bind resolves all six child
 * views once, and the references never change after construction.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutUrltestPreferenceDialogBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, whose ScrollView return type narrows the plain View that
   * ViewBinding requires.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout concurrentLayout;

  @NonNull
  public final TextInputEditText edit;

  @NonNull
  public final TextInputEditText editConcurrent;

  @NonNull
  public final TextInputEditText editTimeout;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final LinearLayout timeoutLayout;

  /**
   * Private, so instances come only from bind, after it has checked every argument for null.
   */
  private LayoutUrltestPreferenceDialogBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout concurrentLayout, @NonNull TextInputEditText edit,
      @NonNull TextInputEditText editConcurrent, @NonNull TextInputEditText editTimeout,
      @NonNull TextInputLayout inputLayout, @NonNull LinearLayout timeoutLayout) {
    this.rootView = rootView;
    this.concurrentLayout = concurrentLayout;
    this.edit = edit;
    this.editConcurrent = editConcurrent;
    this.editTimeout = editTimeout;
    this.inputLayout = inputLayout;
    this.timeoutLayout = timeoutLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutUrltestPreferenceDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent: the root gets no layout params from a parent and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutUrltestPreferenceDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root rather than the parent; parent
    // still supplies the root's layout params, and any attaching happens by hand below.
    View root = inflater.inflate(R.layout.layout_urltest_preference_dialog, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutUrltestPreferenceDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // The lookups run in a fixed order and the first null ends the block; if both edit_timeout and
    // timeout_layout were absent, only edit_timeout would be reported, because it is checked
    // first.
    missingId: {
      id = R.id.concurrent_layout;
      LinearLayout concurrentLayout = ViewBindings.findChildViewById(rootView, id);
      if (concurrentLayout == null) {
        break missingId;
      }

      // This field is found under the platform ID android.R.id.edit, not an ID from the app's R,
      // so the layout must declare that framework ID; a miss is reported as android:id/edit.
      id = android.R.id.edit;
      TextInputEditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.edit_concurrent;
      TextInputEditText editConcurrent = ViewBindings.findChildViewById(rootView, id);
      if (editConcurrent == null) {
        break missingId;
      }

      id = R.id.edit_timeout;
      TextInputEditText editTimeout = ViewBindings.findChildViewById(rootView, id);
      if (editTimeout == null) {
        break missingId;
      }

      id = R.id.input_layout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.timeout_layout;
      LinearLayout timeoutLayout = ViewBindings.findChildViewById(rootView, id);
      if (timeoutLayout == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the cast expects the layout root to be a
      // ScrollView and throws ClassCastException otherwise.
      return new LayoutUrltestPreferenceDialogBinding((ScrollView) rootView, concurrentLayout, edit,
          editConcurrent, editTimeout, inputLayout, timeoutLayout);
    }
    // id still holds the last ID assigned, which is the one whose lookup failed; getResourceName
    // turns it into package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

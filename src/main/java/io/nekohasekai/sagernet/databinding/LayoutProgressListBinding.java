/*
 * Binds a layout whose LinearLayout root holds two text views, a circular progress indicator and a
 * linear one. The inflate overloads create the view tree and hand its root to bind. bind resolves
 * the four children by id in a fixed order and throws on the first one absent, naming it. Callers
 * keep the binding to update the texts and indicators without further lookups.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutProgressListBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nowTesting;

  /**
   * Under this root the id progress is a TextView, while LayoutResolverScanBinding binds the same
   * id to a LinearProgressIndicator. Each binding searches only its own root, so the two uses do
   * not collide.
   */
  @NonNull
  public final TextView progress;

  @NonNull
  public final CircularProgressIndicator progressCircular;

  @NonNull
  public final LinearProgressIndicator progressLinear;

  private LayoutProgressListBinding(@NonNull LinearLayout rootView,
      @NonNull TextView nowTesting, @NonNull TextView progress,
      @NonNull CircularProgressIndicator progressCircular,
      @NonNull LinearProgressIndicator progressLinear) {
    this.rootView = rootView;
    this.nowTesting = nowTesting;
    this.progress = progress;
    this.progressCircular = progressCircular;
    this.progressLinear = progressLinear;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProgressListBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached view tree with no parent layout params; the caller attaches getRoot()
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProgressListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off here and done by addView below, so the returned root is the layout's
    // own view; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_progress_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProgressListBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // Order matters for the error: if now_testing and progress_linear were both absent, only
    // now_testing would be named.
    missingId: {
      id = R.id.now_testing;
      TextView nowTesting = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nowTesting == null) {
        break missingId;
      }

      id = R.id.progress;
      TextView progress = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_circular;
      // If this id held a different widget type, the cast would throw ClassCastException rather
      // than the missing-view exception.
      CircularProgressIndicator progressCircular = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progressCircular == null) {
        break missingId;
      }

      id = R.id.progress_linear;
      LinearProgressIndicator progressLinear = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progressLinear == null) {
        break missingId;
      }

      // Built only after all four lookups pass; a non-LinearLayout root fails here with
      // ClassCastException.
      return new LayoutProgressListBinding((LinearLayout) rootView, nowTesting, progress,
          progressCircular, progressLinear);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

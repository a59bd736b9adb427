/*
 * Binds the R.layout.layout_update tree: a LinearLayout holding a title, a message inside a
 * NestedScrollView, three Buttons, and a LinearProgressIndicator with its text. inflate produces
 * the tree and calls bind, which fetches the eight views in a fixed order. bind either returns a
 * binding holding all of them or throws a NullPointerException naming the first id it could not
 * find.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final NestedScrollView messageScroll;

  @NonNull
  public final Button negative;

  @NonNull
  public final Button neutral;

  @NonNull
  public final Button positive;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView title;

  /**
   * message, progressText and title are all TextView, and negative, neutral and positive are all
   * Button. A swapped parameter therefore compiles silently, so this order must match the call in
   * bind.
   */
  private LayoutUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView message,
      @NonNull NestedScrollView messageScroll, @NonNull Button negative, @NonNull Button neutral,
      @NonNull Button positive, @NonNull LinearProgressIndicator progress,
      @NonNull TextView progressText, @NonNull TextView title) {
    this.rootView = rootView;
    this.message = message;
    this.messageScroll = messageScroll;
    this.negative = negative;
    this.neutral = neutral;
    this.positive = positive;
    this.progress = progress;
    this.progressText = progressText;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root; the optional attach happens
    // afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is reassigned before each lookup, so after a break it holds the id that failed. The order
    // message, message_scroll, negative, neutral, positive, progress, progress_text, title is
    // alphabetical. If both progress and title are missing, progress is the one reported.
    missingId: {
      // Short ids such as message and title are searched across every descendant of the root. If a
      // nested view reuses one, whichever match the search reaches first is bound.
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.message_scroll;
      NestedScrollView messageScroll = ViewBindings.findChildViewById(rootView, id);
      if (messageScroll == null) {
        break missingId;
      }

      id = R.id.negative;
      Button negative = ViewBindings.findChildViewById(rootView, id);
      if (negative == null) {
        break missingId;
      }

      id = R.id.neutral;
      Button neutral = ViewBindings.findChildViewById(rootView, id);
      if (neutral == null) {
        break missingId;
      }

      id = R.id.positive;
      Button positive = ViewBindings.findChildViewById(rootView, id);
      if (positive == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all eight lookups succeed, so a wrong root
      // type throws ClassCastException here.
      return new LayoutUpdateBinding((LinearLayout) rootView, message, messageScroll, negative,
          neutral, positive, progress, progressText, title);
    }
    // Reached only through a break; the resource name of the failed id goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

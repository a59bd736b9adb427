/*
 * Gives typed access to the subscribe choice layout, whose NestedScrollView root holds four
 * TextViews named addProfiles, httpProxy, message and newGroup. inflate loads
 * R.layout.layout_subscribe_choice and hands the result to bind, and bind may also be given a root
 * inflated elsewhere. An instance exists only after every child was found, because the private
 * constructor is called solely from bind.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

public final class LayoutSubscribeChoiceBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView so getRoot returns it without a cast at the call site.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView addProfiles;

  @NonNull
  public final TextView httpProxy;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView newGroup;

  private LayoutSubscribeChoiceBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView addProfiles, @NonNull TextView httpProxy, @NonNull TextView message,
      @NonNull TextView newGroup) {
    this.rootView = rootView;
    this.addProfiles = addProfiles;
    this.httpProxy = httpProxy;
    this.message = message;
    this.newGroup = newGroup;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSubscribeChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent is used and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSubscribeChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here means the inflater returns the inflated root, not parent. Attaching, when asked
    // for, is done by the addView below.
    View root = inflater.inflate(R.layout.layout_subscribe_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSubscribeChoiceBinding bind(@NonNull View rootView) {
    int id;
    // Ids are tried as add_profiles, http_proxy, message, new_group, and each failed lookup breaks
    // out with id still set. For example, a missing message view with the other three present
    // yields an exception naming message.
    missingId: {
      id = R.id.add_profiles;
      TextView addProfiles = ViewBindings.findChildViewById(rootView, id);
      if (addProfiles == null) {
        break missingId;
      }

      id = R.id.http_proxy;
      TextView httpProxy = ViewBindings.findChildViewById(rootView, id);
      if (httpProxy == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.new_group;
      TextView newGroup = ViewBindings.findChildViewById(rootView, id);
      if (newGroup == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a NestedScrollView.
      return new LayoutSubscribeChoiceBinding((NestedScrollView) rootView, addProfiles, httpProxy,
          message, newGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps layout_vpn_auth_text_field, a layout whose root element is a TextInputLayout, so there are
 * no child views to bind and getRoot returns that root. inflate creates the layout and forwards it
 * to bind, which rejects null and casts the root, with no ID lookups.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutVpnAuthTextFieldBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  private LayoutVpnAuthTextFieldBinding(@NonNull TextInputLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVpnAuthTextFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVpnAuthTextFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here makes inflate return the TextInputLayout itself rather than parent, and parent
    // still provides its layout params.
    View root = inflater.inflate(R.layout.layout_vpn_auth_text_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVpnAuthTextFieldBinding bind(@NonNull View rootView) {
    // Null would otherwise pass through the cast unchanged and yield a binding whose getRoot
    // returns null; the check fails early with a NullPointerException named rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the root to be a TextInputLayout and throws ClassCastException otherwise.
    return new LayoutVpnAuthTextFieldBinding((TextInputLayout) rootView);
  }
}

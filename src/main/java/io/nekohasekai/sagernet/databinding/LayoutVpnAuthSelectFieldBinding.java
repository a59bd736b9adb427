/*
 * Wraps layout_vpn_auth_select_field, whose root is itself a TextInputLayout, so the binding has
 * no child fields and getRoot is the only view it offers. inflate builds the layout and passes its
 * root to bind, which only checks for null and casts, with no child lookup that could fail.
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

public final class LayoutVpnAuthSelectFieldBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  private LayoutVpnAuthSelectFieldBinding(@NonNull TextInputLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVpnAuthSelectFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVpnAuthSelectFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the TextInputLayout root; attaching, if asked for,
    // is done by the next step.
    View root = inflater.inflate(R.layout.layout_vpn_auth_select_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVpnAuthSelectFieldBinding bind(@NonNull View rootView) {
    // Catches a caller that ignores the @NonNull annotation; without the check, the cast below
    // would accept null and produce a binding with a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails this cast with ClassCastException.
    return new LayoutVpnAuthSelectFieldBinding((TextInputLayout) rootView);
  }
}

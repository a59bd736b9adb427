/*
 * Binds the import layout to public final fields: a ScrollView root, a header text and five
 * restore checkboxes. inflate inflates the layout and delegates to bind. bind finds each child by
 * id in a fixed order and builds the binding only when all six exist; otherwise it throws, naming
 * the first absent id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutImportBinding {
  /**
   * Returned by getRoot. The header and checkboxes below are found as descendants of this view.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView restoreHeader;

  @NonNull
  public final CheckBox restoreIpLists;

  @NonNull
  public final CheckBox restoreOtp;

  @NonNull
  public final CheckBox restoreProfiles;

  @NonNull
  public final CheckBox restoreRoutes;

  @NonNull
  public final CheckBox restoreSettings;

  /**
   * Private. bind is its only caller and passes only non-null views.
   */
  private LayoutImportBinding(@NonNull ScrollView rootView, @NonNull TextView restoreHeader,
      @NonNull CheckBox restoreIpLists, @NonNull CheckBox restoreOtp,
      @NonNull CheckBox restoreProfiles, @NonNull CheckBox restoreRoutes,
      @NonNull CheckBox restoreSettings) {
    this.rootView = rootView;
    this.restoreHeader = restoreHeader;
    this.restoreIpLists = restoreIpLists;
    this.restoreOtp = restoreOtp;
    this.restoreProfiles = restoreProfiles;
    this.restoreRoutes = restoreRoutes;
    this.restoreSettings = restoreSettings;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutImportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view. The caller's flag decides
    // attachment on the next line, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root of any type other than ScrollView passes every lookup but throws ClassCastException at
   * the final cast.
   */
  @NonNull
  public static LayoutImportBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Example: if restore_otp is absent, the block breaks after the third lookup, and the message
    // names restore_otp even when later ids are missing too.
    missingId: {
      id = R.id.restore_header;
      TextView restoreHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (restoreHeader == null) {
        break missingId;
      }

      id = R.id.restore_ip_lists;
      CheckBox restoreIpLists = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (restoreIpLists == null) {
        break missingId;
      }

      id = R.id.restore_otp;
      CheckBox restoreOtp = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (restoreOtp == null) {
        break missingId;
      }

      id = R.id.restore_profiles;
      CheckBox restoreProfiles = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (restoreProfiles == null) {
        break missingId;
      }

      id = R.id.restore_routes;
      CheckBox restoreRoutes = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (restoreRoutes == null) {
        break missingId;
      }

      id = R.id.restore_settings;
      CheckBox restoreSettings = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (restoreSettings == null) {
        break missingId;
      }

      return new LayoutImportBinding((ScrollView) rootView, restoreHeader, restoreIpLists,
          restoreOtp, restoreProfiles, restoreRoutes, restoreSettings);
    }
    // The id kept from the failed lookup becomes its full resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

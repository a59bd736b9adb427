/*
 * Binds the R.layout.layout_profile_compact tree, a MaterialCardView root with the same
 * profile-entry views as LayoutProfileBinding minus contentLin, resultLine and shareLayer. inflate
 * inflates without attaching, optionally adds the root to the given parent and passes it to bind.
 * bind resolves seventeen children by id in a fixed order and constructs the binding only when
 * each one is found. Otherwise it throws a NullPointerException naming the first missing id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.nekohasekai.sagernet.R;

/**
 * content and rootView refer to the same card, since bind assigns the root to both; the remaining
 * fields are children located under it.
 */
public final class LayoutProfileCompactBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final AppCompatImageView edit;

  @NonNull
  public final AppCompatImageView more;

  @NonNull
  public final AppCompatImageView pinIcon;

  @NonNull
  public final TextView profileAddress;

  @NonNull
  public final TextView profileError;

  @NonNull
  public final TextView profileExitIp;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profileResult;

  @NonNull
  public final TextView profileServices;

  @NonNull
  public final TextView profileType;

  @NonNull
  public final MaterialCheckBox selectCheck;

  /**
   * Held as a plain View, so any widget-specific call on it needs a cast by the caller.
   */
  @NonNull
  public final View selectedIndicator;

  @NonNull
  public final LinearLayout share;

  @NonNull
  public final AppCompatImageView shareIcon;

  @NonNull
  public final CircularProgressIndicator testProgress;

  @NonNull
  public final TextView trafficText;

  private LayoutProfileCompactBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout container, @NonNull MaterialCardView content,
      @NonNull AppCompatImageView edit, @NonNull AppCompatImageView more,
      @NonNull AppCompatImageView pinIcon, @NonNull TextView profileAddress,
      @NonNull TextView profileError, @NonNull TextView profileExitIp,
      @NonNull TextView profileName, @NonNull TextView profileResult,
      @NonNull TextView profileServices, @NonNull TextView profileType,
      @NonNull MaterialCheckBox selectCheck, @NonNull View selectedIndicator,
      @NonNull LinearLayout share, @NonNull AppCompatImageView shareIcon,
      @NonNull CircularProgressIndicator testProgress, @NonNull TextView trafficText) {
    this.rootView = rootView;
    this.container = container;
    this.content = content;
    this.edit = edit;
    this.more = more;
    this.pinIcon = pinIcon;
    this.profileAddress = profileAddress;
    this.profileError = profileError;
    this.profileExitIp = profileExitIp;
    this.profileName = profileName;
    this.profileResult = profileResult;
    this.profileServices = profileServices;
    this.profileType = profileType;
    this.selectCheck = selectCheck;
    this.selectedIndicator = selectedIndicator;
    this.share = share;
    this.shareIcon = shareIcon;
    this.testProgress = testProgress;
    this.trafficText = trafficText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProfileCompactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileCompactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call, so the explicit addView is the only attachment,
    // and it requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_profile_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProfileCompactBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // The card is the root itself, so it is cast rather than looked up; a root of any other type
      // throws ClassCastException here.
      MaterialCardView content = (MaterialCardView) rootView;

      id = R.id.edit;
      AppCompatImageView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.more;
      AppCompatImageView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.pin_icon;
      AppCompatImageView pinIcon = ViewBindings.findChildViewById(rootView, id);
      if (pinIcon == null) {
        break missingId;
      }

      id = R.id.profile_address;
      TextView profileAddress = ViewBindings.findChildViewById(rootView, id);
      if (profileAddress == null) {
        break missingId;
      }

      id = R.id.profile_error;
      TextView profileError = ViewBindings.findChildViewById(rootView, id);
      if (profileError == null) {
        break missingId;
      }

      id = R.id.profile_exit_ip;
      TextView profileExitIp = ViewBindings.findChildViewById(rootView, id);
      if (profileExitIp == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profile_result;
      TextView profileResult = ViewBindings.findChildViewById(rootView, id);
      if (profileResult == null) {
        break missingId;
      }

      id = R.id.profile_services;
      TextView profileServices = ViewBindings.findChildViewById(rootView, id);
      if (profileServices == null) {
        break missingId;
      }

      id = R.id.profile_type;
      TextView profileType = ViewBindings.findChildViewById(rootView, id);
      if (profileType == null) {
        break missingId;
      }

      id = R.id.select_check;
      MaterialCheckBox selectCheck = ViewBindings.findChildViewById(rootView, id);
      if (selectCheck == null) {
        break missingId;
      }

      id = R.id.selected_indicator;
      View selectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectedIndicator == null) {
        break missingId;
      }

      id = R.id.share;
      LinearLayout share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.shareIcon;
      // R.id.shareIcon keeps its camel-case spelling, unlike the snake-case ids around it, so the
      // layout's id must match it exactly.
      AppCompatImageView shareIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }

      id = R.id.test_progress;
      CircularProgressIndicator testProgress = ViewBindings.findChildViewById(rootView, id);
      if (testProgress == null) {
        break missingId;
      }

      id = R.id.traffic_text;
      TextView trafficText = ViewBindings.findChildViewById(rootView, id);
      if (trafficText == null) {
        break missingId;
      }

      // The arguments must stay in the constructor's parameter order, because several share a type
      // and a swap would compile yet bind the wrong view to a field.
      return new LayoutProfileCompactBinding((MaterialCardView) rootView, container, content, edit,
          more, pinIcon, profileAddress, profileError, profileExitIp, profileName, profileResult,
          profileServices, profileType, selectCheck, selectedIndicator, share, shareIcon,
          testProgress, trafficText);
    }
    // Only the first absent view is reported. If both share and trafficText are missing, the
    // message names share, because its lookup runs earlier and breaks out first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

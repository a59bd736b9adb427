/*
 * Binds the R.layout.layout_profile tree, a MaterialCardView root holding the views of one profile
 * entry. It covers text fields for name, type, address, services, result, error, exit IP and
 * traffic, plus icon views, a selection checkbox and indicator, share containers, a test progress
 * ring and a ResultLineLayout. inflate inflates without attaching, optionally adds the root to the
 * parent and then calls bind. bind resolves twenty children by id in a fixed order and builds the
 * binding only when every lookup succeeds. A missing view stops the lookups and raises a
 * NullPointerException carrying that view's resource name.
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
import io.nekohasekai.sagernet.ui.profiles.ResultLineLayout;

/**
 * content and rootView hold the same MaterialCardView, because bind assigns the root to both;
 * every other field is a view found beneath it.
 */
public final class LayoutProfileBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final LinearLayout contentLin;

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
  public final ResultLineLayout resultLine;

  @NonNull
  public final MaterialCheckBox selectCheck;

  /**
   * Typed as plain View, so callers get no widget-specific methods on it without a cast.
   */
  @NonNull
  public final View selectedIndicator;

  @NonNull
  public final LinearLayout share;

  @NonNull
  public final AppCompatImageView shareIcon;

  @NonNull
  public final LinearLayout shareLayer;

  @NonNull
  public final CircularProgressIndicator testProgress;

  @NonNull
  public final TextView trafficText;

  private LayoutProfileBinding(@NonNull MaterialCardView rootView, @NonNull LinearLayout container,
      @NonNull MaterialCardView content, @NonNull LinearLayout contentLin,
      @NonNull AppCompatImageView edit, @NonNull AppCompatImageView more,
      @NonNull AppCompatImageView pinIcon, @NonNull TextView profileAddress,
      @NonNull TextView profileError, @NonNull TextView profileExitIp,
      @NonNull TextView profileName, @NonNull TextView profileResult,
      @NonNull TextView profileServices, @NonNull TextView profileType,
      @NonNull ResultLineLayout resultLine, @NonNull MaterialCheckBox selectCheck,
      @NonNull View selectedIndicator, @NonNull LinearLayout share,
      @NonNull AppCompatImageView shareIcon, @NonNull LinearLayout shareLayer,
      @NonNull CircularProgressIndicator testProgress, @NonNull TextView trafficText) {
    this.rootView = rootView;
    this.container = container;
    this.content = content;
    this.contentLin = contentLin;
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
    this.resultLine = resultLine;
    this.selectCheck = selectCheck;
    this.selectedIndicator = selectedIndicator;
    this.share = share;
    this.shareIcon = shareIcon;
    this.shareLayer = shareLayer;
    this.testProgress = testProgress;
    this.trafficText = trafficText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in this call, so the later addView is the only attachment;
    // attachToParent true with a null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.layout_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProfileBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // findChildViewById searches below the root rather than the root itself, which is why the
      // card root is not looked up but is cast as content below.
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // content needs no lookup because it is the root; a root that is not a MaterialCardView
      // fails this cast with ClassCastException before any later view is checked.
      MaterialCardView content = (MaterialCardView) rootView;

      id = R.id.content_lin;
      LinearLayout contentLin = ViewBindings.findChildViewById(rootView, id);
      if (contentLin == null) {
        break missingId;
      }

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

      id = R.id.result_line;
      // The view under result_line must be a ResultLineLayout or a subclass of it, otherwise this
      // assignment throws ClassCastException instead of the missing-view error.
      ResultLineLayout resultLine = ViewBindings.findChildViewById(rootView, id);
      if (resultLine == null) {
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

      // This id is spelled shareIcon in camel case, unlike its snake-case neighbours, so the
      // layout must use exactly that spelling for the lookup to match.
      id = R.id.shareIcon;
      AppCompatImageView shareIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }

      id = R.id.share_layer;
      LinearLayout shareLayer = ViewBindings.findChildViewById(rootView, id);
      if (shareLayer == null) {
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

      // The argument order must follow the constructor's parameter order. Many neighbours share a
      // type, such as the TextViews and AppCompatImageViews, so a swap would still compile but
      // would wire the wrong view to a field.
      return new LayoutProfileBinding((MaterialCardView) rootView, container, content, contentLin,
          edit, more, pinIcon, profileAddress, profileError, profileExitIp, profileName,
          profileResult, profileServices, profileType, resultLine, selectCheck, selectedIndicator,
          share, shareIcon, shareLayer, testProgress, trafficText);
    }
    // The name comes from the id that caused the break. For example, a layout lacking
    // test_progress yields that resource name even if traffic_text is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the subscription card layout so callers avoid repeated
 * lookups. inflate builds the view tree from the layout resource, optionally adds it to a parent,
 * then hands it to bind. bind finds each required child by id and builds the binding. The card is
 * the layout root and is exposed both through getRoot and as subscriptionCard. A missing child
 * stops binding with an exception that names the absent id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutSubscriptionCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final AppCompatImageButton subCardClose;

  @NonNull
  public final FrameLayout subCardDetails;

  @NonNull
  public final View subCardDetailsDot;

  @NonNull
  public final AppCompatImageView subCardDetailsIcon;

  @NonNull
  public final LinearLayout subCardExpiry;

  @NonNull
  public final AppCompatImageView subCardExpiryIcon;

  @NonNull
  public final TextView subCardExpiryText;

  @NonNull
  public final TextView subCardLead;

  @NonNull
  public final LinearProgressIndicator subCardQuotaBar;

  /**
   * Same object as rootView, because the layout's root element is the card.
   */
  @NonNull
  public final MaterialCardView subscriptionCard;

  private LayoutSubscriptionCardBinding(@NonNull MaterialCardView rootView,
      @NonNull AppCompatImageButton subCardClose, @NonNull FrameLayout subCardDetails,
      @NonNull View subCardDetailsDot, @NonNull AppCompatImageView subCardDetailsIcon,
      @NonNull LinearLayout subCardExpiry, @NonNull AppCompatImageView subCardExpiryIcon,
      @NonNull TextView subCardExpiryText, @NonNull TextView subCardLead,
      @NonNull LinearProgressIndicator subCardQuotaBar,
      @NonNull MaterialCardView subscriptionCard) {
    this.rootView = rootView;
    this.subCardClose = subCardClose;
    this.subCardDetails = subCardDetails;
    this.subCardDetailsDot = subCardDetailsDot;
    this.subCardDetailsIcon = subCardDetailsIcon;
    this.subCardExpiry = subCardExpiry;
    this.subCardExpiryIcon = subCardExpiryIcon;
    this.subCardExpiryText = subCardExpiryText;
    this.subCardLead = subCardLead;
    this.subCardQuotaBar = subCardQuotaBar;
    this.subscriptionCard = subscriptionCard;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSubscriptionCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes have no container to generate layout params
    // from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSubscriptionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always inflates with attachToParent false and adds the view by hand afterwards, while
    // parent still supplies layout params. When attachToParent is true, the parent must not be
    // null because addView is called on it.
    View root = inflater.inflate(R.layout.layout_subscription_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSubscriptionCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this labelled block to the error path, with id still
    // holding the id that was not found. For example, if sub_card_expiry is absent, id is
    // R.id.sub_card_expiry when the block ends, and the later lookups never run.
    missingId: {
      id = R.id.sub_card_close;
      AppCompatImageButton subCardClose = ViewBindings.findChildViewById(rootView, id);
      if (subCardClose == null) {
        break missingId;
      }

      id = R.id.sub_card_details;
      FrameLayout subCardDetails = ViewBindings.findChildViewById(rootView, id);
      if (subCardDetails == null) {
        break missingId;
      }

      id = R.id.sub_card_details_dot;
      View subCardDetailsDot = ViewBindings.findChildViewById(rootView, id);
      if (subCardDetailsDot == null) {
        break missingId;
      }

      id = R.id.sub_card_details_icon;
      AppCompatImageView subCardDetailsIcon = ViewBindings.findChildViewById(rootView, id);
      if (subCardDetailsIcon == null) {
        break missingId;
      }

      id = R.id.sub_card_expiry;
      LinearLayout subCardExpiry = ViewBindings.findChildViewById(rootView, id);
      if (subCardExpiry == null) {
        break missingId;
      }

      id = R.id.sub_card_expiry_icon;
      AppCompatImageView subCardExpiryIcon = ViewBindings.findChildViewById(rootView, id);
      if (subCardExpiryIcon == null) {
        break missingId;
      }

      id = R.id.sub_card_expiry_text;
      TextView subCardExpiryText = ViewBindings.findChildViewById(rootView, id);
      if (subCardExpiryText == null) {
        break missingId;
      }

      id = R.id.sub_card_lead;
      TextView subCardLead = ViewBindings.findChildViewById(rootView, id);
      if (subCardLead == null) {
        break missingId;
      }

      id = R.id.sub_card_quota_bar;
      LinearProgressIndicator subCardQuotaBar = ViewBindings.findChildViewById(rootView, id);
      if (subCardQuotaBar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView; any other root throws
      // ClassCastException here, after all child lookups have succeeded.
      MaterialCardView subscriptionCard = (MaterialCardView) rootView;

      return new LayoutSubscriptionCardBinding((MaterialCardView) rootView, subCardClose,
          subCardDetails, subCardDetailsDot, subCardDetailsIcon, subCardExpiry, subCardExpiryIcon,
          subCardExpiryText, subCardLead, subCardQuotaBar, subscriptionCard);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

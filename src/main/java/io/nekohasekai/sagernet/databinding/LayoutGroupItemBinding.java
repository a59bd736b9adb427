/*
 * Wraps one inflated group-item card and exposes twelve typed views as public final fields, so
 * callers avoid repeated id lookups. Instances come only from bind, which inflate calls after
 * inflating the card layout. bind checks that every required child exists and throws otherwise.
 * The root card is held twice, as the private root and as the public content field, so both refer
 * to the same object.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutGroupItemBinding {
  /**
   * Returned by getRoot. It is the same instance as content, because bind passes rootView for both
   * arguments.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Not found by id: bind fills this field by casting the root view itself.
   */
  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final AppCompatImageView edit;

  @NonNull
  public final TextView groupInfo;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final LinearProgressIndicator groupQuota;

  @NonNull
  public final AppCompatImageView groupRefresh;

  @NonNull
  public final TextView groupStatus;

  @NonNull
  public final Chip groupType;

  @NonNull
  public final MaterialButton groupUpdate;

  @NonNull
  public final TextView groupUrl;

  @NonNull
  public final AppCompatImageView options;

  @NonNull
  public final LinearProgressIndicator subscriptionUpdateProgress;

  /**
   * Private, so bind is the only way to build a binding, and only after all lookups have
   * succeeded. The arguments are stored without further checks.
   */
  private LayoutGroupItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView content, @NonNull AppCompatImageView edit,
      @NonNull TextView groupInfo, @NonNull TextView groupName,
      @NonNull LinearProgressIndicator groupQuota, @NonNull AppCompatImageView groupRefresh,
      @NonNull TextView groupStatus, @NonNull Chip groupType, @NonNull MaterialButton groupUpdate,
      @NonNull TextView groupUrl, @NonNull AppCompatImageView options,
      @NonNull LinearProgressIndicator subscriptionUpdateProgress) {
    this.rootView = rootView;
    this.content = content;
    this.edit = edit;
    this.groupInfo = groupInfo;
    this.groupName = groupName;
    this.groupQuota = groupQuota;
    this.groupRefresh = groupRefresh;
    this.groupStatus = groupStatus;
    this.groupType = groupType;
    this.groupUpdate = groupUpdate;
    this.groupUrl = groupUrl;
    this.options = options;
    this.subscriptionUpdateProgress = subscriptionUpdateProgress;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached. The caller adds getRoot() wherever it is needed.
   */
  @NonNull
  public static LayoutGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view below means the parent only supplies layout params
    // unless attachToParent is set.
    View root = inflater.inflate(R.layout.layout_group_item, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks each child id up below rootView in alphabetical id order and casts it to its field's
   * class. A view of the wrong class for its id throws ClassCastException instead of the
   * missing-view message.
   */
  @NonNull
  public static LayoutGroupItemBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A break leaves the labeled block, skips the return and falls through to the throw, with id
    // still holding the failed lookup's id. Example: if group_name and options are both absent,
    // the search stops at group_name and only that id is named.
    missingId: {
      // This cast runs before any lookup, so a root that is not a MaterialCardView throws
      // ClassCastException at once.
      MaterialCardView content = (MaterialCardView) rootView;

      id = R.id.edit;
      AppCompatImageView edit = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.group_info;
      TextView groupInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (groupInfo == null) {
        break missingId;
      }

      id = R.id.group_name;
      TextView groupName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.group_quota;
      LinearProgressIndicator groupQuota = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (groupQuota == null) {
        break missingId;
      }

      id = R.id.group_refresh;
      AppCompatImageView groupRefresh = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (groupRefresh == null) {
        break missingId;
      }

      id = R.id.group_status;
      TextView groupStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (groupStatus == null) {
        break missingId;
      }

      id = R.id.group_type;
      Chip groupType = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (groupType == null) {
        break missingId;
      }

      id = R.id.group_update;
      MaterialButton groupUpdate = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (groupUpdate == null) {
        break missingId;
      }

      id = R.id.group_url;
      TextView groupUrl = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (groupUrl == null) {
        break missingId;
      }

      id = R.id.options;
      AppCompatImageView options = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }

      id = R.id.subscription_update_progress;
      LinearProgressIndicator subscriptionUpdateProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (subscriptionUpdateProgress == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null views.
      return new LayoutGroupItemBinding((MaterialCardView) rootView, content, edit, groupInfo,
          groupName, groupQuota, groupRefresh, groupStatus, groupType, groupUpdate, groupUrl,
          options, subscriptionUpdateProgress);
    }
    // getResourceName turns the int id into its full resource name for the message. An id these
    // resources do not know throws NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child is reported as a plain NullPointerException with this message, so callers
    // that want to catch it must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

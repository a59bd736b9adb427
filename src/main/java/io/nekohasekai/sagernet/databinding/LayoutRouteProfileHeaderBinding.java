/*
 * Binds the route profile header card and finds its required children: name and URL inputs with
 * their layouts, an auto-update switch, a fetch button, text views for last update and warnings, a
 * remoteGroup container, and outbound chips. The inflate overloads inflate
 * layout_route_profile_header and pass the root to bind. bind looks up each child by id in order
 * and either returns a complete instance or throws naming the first id it could not find. The four
 * outbound chips and the defaultOutbound chip group are found independently; bind does not check
 * that the chips belong to the group.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteProfileHeaderBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Resolved as a SwitchMaterial here, while the prompt binding resolves the same id name
   * auto_update as a MaterialCheckBox; the type depends on which layout the root came from.
   */
  @NonNull
  public final SwitchMaterial autoUpdate;

  @NonNull
  public final ChipGroup defaultOutbound;

  @NonNull
  public final MaterialButton fetch;

  @NonNull
  public final TextView lastUpdate;

  /**
   * name and nameLayout, like url and urlLayout, use separate ids, so each must be present in the
   * layout.
   */
  @NonNull
  public final TextInputEditText name;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final Chip outboundBlock;

  @NonNull
  public final Chip outboundDirect;

  @NonNull
  public final Chip outboundProxy;

  @NonNull
  public final Chip outboundWarp;

  /**
   * A plain LinearLayout found by id; bind checks only that it exists, not what it contains.
   */
  @NonNull
  public final LinearLayout remoteGroup;

  @NonNull
  public final TextInputEditText url;

  @NonNull
  public final TextInputLayout urlLayout;

  @NonNull
  public final TextView warnings;

  /**
   * Private; only bind calls it, after every child has passed its null check.
   */
  private LayoutRouteProfileHeaderBinding(@NonNull MaterialCardView rootView,
      @NonNull SwitchMaterial autoUpdate, @NonNull ChipGroup defaultOutbound,
      @NonNull MaterialButton fetch, @NonNull TextView lastUpdate, @NonNull TextInputEditText name,
      @NonNull TextInputLayout nameLayout, @NonNull Chip outboundBlock,
      @NonNull Chip outboundDirect, @NonNull Chip outboundProxy, @NonNull Chip outboundWarp,
      @NonNull LinearLayout remoteGroup, @NonNull TextInputEditText url,
      @NonNull TextInputLayout urlLayout, @NonNull TextView warnings) {
    this.rootView = rootView;
    this.autoUpdate = autoUpdate;
    this.defaultOutbound = defaultOutbound;
    this.fetch = fetch;
    this.lastUpdate = lastUpdate;
    this.name = name;
    this.nameLayout = nameLayout;
    this.outboundBlock = outboundBlock;
    this.outboundDirect = outboundDirect;
    this.outboundProxy = outboundProxy;
    this.outboundWarp = outboundWarp;
    this.remoteGroup = remoteGroup;
    this.url = url;
    this.urlLayout = urlLayout;
    this.warnings = warnings;
  }

  /**
   * Returns the card given to bind; attach this view, not a child, to a container.
   */
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteProfileHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with no attach, so the caller must add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRouteProfileHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; addView below does that and throws if parent is
    // null while attachToParent is true.
    View root = inflater.inflate(R.layout.layout_route_profile_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRouteProfileHeaderBinding bind(@NonNull View rootView) {
    // Set before each lookup so that on a break it names the failing child; declared outside the
    // labeled block for use at the throw.
    int id;
    missingId: {
      // Example: if fetch and warnings are both missing, auto_update and default_outbound pass,
      // the break fires with id = R.id.fetch, and warnings is never looked up.
      id = R.id.auto_update;
      SwitchMaterial autoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (autoUpdate == null) {
        break missingId;
      }

      id = R.id.default_outbound;
      ChipGroup defaultOutbound = ViewBindings.findChildViewById(rootView, id);
      if (defaultOutbound == null) {
        break missingId;
      }

      id = R.id.fetch;
      MaterialButton fetch = ViewBindings.findChildViewById(rootView, id);
      if (fetch == null) {
        break missingId;
      }

      id = R.id.last_update;
      TextView lastUpdate = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdate == null) {
        break missingId;
      }

      id = R.id.name;
      TextInputEditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_layout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.outbound_block;
      Chip outboundBlock = ViewBindings.findChildViewById(rootView, id);
      if (outboundBlock == null) {
        break missingId;
      }

      id = R.id.outbound_direct;
      Chip outboundDirect = ViewBindings.findChildViewById(rootView, id);
      if (outboundDirect == null) {
        break missingId;
      }

      id = R.id.outbound_proxy;
      Chip outboundProxy = ViewBindings.findChildViewById(rootView, id);
      if (outboundProxy == null) {
        break missingId;
      }

      id = R.id.outbound_warp;
      Chip outboundWarp = ViewBindings.findChildViewById(rootView, id);
      if (outboundWarp == null) {
        break missingId;
      }

      id = R.id.remote_group;
      LinearLayout remoteGroup = ViewBindings.findChildViewById(rootView, id);
      if (remoteGroup == null) {
        break missingId;
      }

      id = R.id.url;
      TextInputEditText url = ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      id = R.id.url_layout;
      TextInputLayout urlLayout = ViewBindings.findChildViewById(rootView, id);
      if (urlLayout == null) {
        break missingId;
      }

      id = R.id.warnings;
      TextView warnings = ViewBindings.findChildViewById(rootView, id);
      if (warnings == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or this cast throws ClassCastException after all the
      // lookups succeeded.
      return new LayoutRouteProfileHeaderBinding((MaterialCardView) rootView, autoUpdate,
          defaultOutbound, fetch, lastUpdate, name, nameLayout, outboundBlock, outboundDirect,
          outboundProxy, outboundWarp, remoteGroup, url, urlLayout, warnings);
    }
    // Reached only through a break; converts the failing int id into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the DNS settings card and to each child view it must contain, so
 * callers read them as fields instead of looking them up again. Both inflate overloads end in
 * bind, which finds every child by resource id in a fixed order and builds the object only when
 * all of them exist. A missing child stops the lookups at the first gap and throws with that id's
 * resource name, so a partly filled binding is never returned. After construction the references
 * do not change, and the card itself is reached through getRoot.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteDnsBinding {
  /**
   * The card that bind received, kept private and handed out only through getRoot, unlike the
   * public child fields.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * directDns and directDnsLayout are found under separate ids, so the layout must contain both;
   * the same holds for remoteDns and remoteDnsLayout.
   */
  @NonNull
  public final TextInputEditText directDns;

  @NonNull
  public final SwitchMaterial directDnsDisableIpv6;

  @NonNull
  public final TextInputLayout directDnsLayout;

  @NonNull
  public final SwitchMaterial enableDnsRouting;

  @NonNull
  public final SwitchMaterial enableFakedns;

  @NonNull
  public final SwitchMaterial fakeipDisableIpv6;

  @NonNull
  public final LinearLayout fields;

  @NonNull
  public final Chip finalDirect;

  @NonNull
  public final ChipGroup finalOut;

  @NonNull
  public final Chip finalRemote;

  @NonNull
  public final TextView globalServers;

  /**
   * mode and the modeCustom and modeGlobal buttons are each looked up on their own; bind does not
   * check that the buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup mode;

  @NonNull
  public final MaterialRadioButton modeCustom;

  @NonNull
  public final MaterialRadioButton modeGlobal;

  @NonNull
  public final TextView objectNote;

  @NonNull
  public final TextInputEditText remoteDns;

  @NonNull
  public final SwitchMaterial remoteDnsDisableIpv6;

  @NonNull
  public final TextInputLayout remoteDnsLayout;

  /**
   * Private, so bind is the only way to get an instance, and every argument has already passed its
   * null check there.
   */
  private LayoutRouteDnsBinding(@NonNull MaterialCardView rootView,
      @NonNull TextInputEditText directDns, @NonNull SwitchMaterial directDnsDisableIpv6,
      @NonNull TextInputLayout directDnsLayout, @NonNull SwitchMaterial enableDnsRouting,
      @NonNull SwitchMaterial enableFakedns, @NonNull SwitchMaterial fakeipDisableIpv6,
      @NonNull LinearLayout fields, @NonNull Chip finalDirect, @NonNull ChipGroup finalOut,
      @NonNull Chip finalRemote, @NonNull TextView globalServers, @NonNull RadioGroup mode,
      @NonNull MaterialRadioButton modeCustom, @NonNull MaterialRadioButton modeGlobal,
      @NonNull TextView objectNote, @NonNull TextInputEditText remoteDns,
      @NonNull SwitchMaterial remoteDnsDisableIpv6, @NonNull TextInputLayout remoteDnsLayout) {
    this.rootView = rootView;
    this.directDns = directDns;
    this.directDnsDisableIpv6 = directDnsDisableIpv6;
    this.directDnsLayout = directDnsLayout;
    this.enableDnsRouting = enableDnsRouting;
    this.enableFakedns = enableFakedns;
    this.fakeipDisableIpv6 = fakeipDisableIpv6;
    this.fields = fields;
    this.finalDirect = finalDirect;
    this.finalOut = finalOut;
    this.finalRemote = finalRemote;
    this.globalServers = globalServers;
    this.mode = mode;
    this.modeCustom = modeCustom;
    this.modeGlobal = modeGlobal;
    this.objectNote = objectNote;
    this.remoteDns = remoteDns;
    this.remoteDnsDisableIpv6 = remoteDnsDisableIpv6;
    this.remoteDnsLayout = remoteDnsLayout;
  }

  /**
   * Returns the same view object that was passed to bind, typed as the card; this is the view to
   * place in a container, not any child field.
   */
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so no container supplies layout params for the root and nothing
   * gets attached; the caller must add getRoot() itself.
   */
  @NonNull
  public static LayoutRouteDnsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRouteDnsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so parent only shapes the root's layout params; attaching
    // happens through addView below, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.layout_route_dns, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a child is missing, the exception comes after the root has
    // already been added to parent.
    return bind(root);
  }

  @NonNull
  public static LayoutRouteDnsBinding bind(@NonNull View rootView) {
    // Assigned just before each lookup so that at a break it holds the id that failed; it is
    // declared outside the block so it is still in scope at the throw.
    int id;
    // The block ends in a return, so control reaches the code after it only through a break
    // missingId.
    missingId: {
      // Lookups run in this order and stop at the first null; if both direct_dns and remote_dns
      // are absent, the break fires here with id = R.id.direct_dns, and the message names only
      // that id.
      id = R.id.direct_dns;
      TextInputEditText directDns = ViewBindings.findChildViewById(rootView, id);
      if (directDns == null) {
        break missingId;
      }

      id = R.id.direct_dns_disable_ipv6;
      SwitchMaterial directDnsDisableIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (directDnsDisableIpv6 == null) {
        break missingId;
      }

      id = R.id.direct_dns_layout;
      TextInputLayout directDnsLayout = ViewBindings.findChildViewById(rootView, id);
      if (directDnsLayout == null) {
        break missingId;
      }

      id = R.id.enable_dns_routing;
      SwitchMaterial enableDnsRouting = ViewBindings.findChildViewById(rootView, id);
      if (enableDnsRouting == null) {
        break missingId;
      }

      id = R.id.enable_fakedns;
      SwitchMaterial enableFakedns = ViewBindings.findChildViewById(rootView, id);
      if (enableFakedns == null) {
        break missingId;
      }

      id = R.id.fakeip_disable_ipv6;
      SwitchMaterial fakeipDisableIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (fakeipDisableIpv6 == null) {
        break missingId;
      }

      id = R.id.fields;
      LinearLayout fields = ViewBindings.findChildViewById(rootView, id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.final_direct;
      Chip finalDirect = ViewBindings.findChildViewById(rootView, id);
      if (finalDirect == null) {
        break missingId;
      }

      id = R.id.final_out;
      ChipGroup finalOut = ViewBindings.findChildViewById(rootView, id);
      if (finalOut == null) {
        break missingId;
      }

      id = R.id.final_remote;
      Chip finalRemote = ViewBindings.findChildViewById(rootView, id);
      if (finalRemote == null) {
        break missingId;
      }

      id = R.id.global_servers;
      TextView globalServers = ViewBindings.findChildViewById(rootView, id);
      if (globalServers == null) {
        break missingId;
      }

      id = R.id.mode;
      RadioGroup mode = ViewBindings.findChildViewById(rootView, id);
      if (mode == null) {
        break missingId;
      }

      id = R.id.mode_custom;
      MaterialRadioButton modeCustom = ViewBindings.findChildViewById(rootView, id);
      if (modeCustom == null) {
        break missingId;
      }

      id = R.id.mode_global;
      MaterialRadioButton modeGlobal = ViewBindings.findChildViewById(rootView, id);
      if (modeGlobal == null) {
        break missingId;
      }

      id = R.id.object_note;
      TextView objectNote = ViewBindings.findChildViewById(rootView, id);
      if (objectNote == null) {
        break missingId;
      }

      id = R.id.remote_dns;
      TextInputEditText remoteDns = ViewBindings.findChildViewById(rootView, id);
      if (remoteDns == null) {
        break missingId;
      }

      id = R.id.remote_dns_disable_ipv6;
      SwitchMaterial remoteDnsDisableIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (remoteDnsDisableIpv6 == null) {
        break missingId;
      }

      id = R.id.remote_dns_layout;
      TextInputLayout remoteDnsLayout = ViewBindings.findChildViewById(rootView, id);
      if (remoteDnsLayout == null) {
        break missingId;
      }

      // The cast requires the root to be a MaterialCardView; any other root type fails here with
      // ClassCastException, and only after every child was found.
      return new LayoutRouteDnsBinding((MaterialCardView) rootView, directDns,
          directDnsDisableIpv6, directDnsLayout, enableDnsRouting, enableFakedns,
          fakeipDisableIpv6, fields, finalDirect, finalOut, finalRemote, globalServers, mode,
          modeCustom, modeGlobal, objectNote, remoteDns, remoteDnsDisableIpv6, remoteDnsLayout);
    }
    // Turns the int id into its full resource name (package:type/entry) for a readable message;
    // this line runs only after a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

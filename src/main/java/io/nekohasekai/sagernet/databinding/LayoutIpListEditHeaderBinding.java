/*
 * Binds the IP-list edit header card to seventeen typed child views held in public final fields.
 * These include three text inputs, each with its TextInputLayout, two buttons, a switch, a chip
 * group, two chips, two plain texts and three LinearLayout groups. inflate inflates the card and
 * passes its root to bind. bind looks up each id in alphabetical order, from add_entries to
 * url_layout, and builds the binding only if all are present; otherwise it throws with the first
 * absent id. Each input and its enclosing layout have separate ids and are bound as separate
 * fields.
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

public final class LayoutIpListEditHeaderBinding {
  /**
   * Private and returned by getRoot. No public field aliases it.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton addEntries;

  @NonNull
  public final SwitchMaterial autoUpdate;

  @NonNull
  public final MaterialButton fetch;

  /**
   * interval and intervalLayout have separate ids, so each is checked on its own, and a layout
   * present without its input still fails bind.
   */
  @NonNull
  public final TextInputEditText interval;

  @NonNull
  public final TextInputLayout intervalLayout;

  @NonNull
  public final TextView managedNote;

  @NonNull
  public final TextInputEditText name;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final LinearLayout remoteGroup;

  @NonNull
  public final LinearLayout sourceGroup;

  /**
   * sourceKind, sourceManual and sourceUrl are each found independently by id. bind does not check
   * that the chips sit inside the group.
   */
  @NonNull
  public final ChipGroup sourceKind;

  @NonNull
  public final Chip sourceManual;

  @NonNull
  public final Chip sourceUrl;

  @NonNull
  public final TextView summary;

  @NonNull
  public final LinearLayout updateGroup;

  @NonNull
  public final TextInputEditText url;

  @NonNull
  public final TextInputLayout urlLayout;

  /**
   * Private. It is reached only from bind, with eighteen non-null views and the root first.
   */
  private LayoutIpListEditHeaderBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton addEntries, @NonNull SwitchMaterial autoUpdate,
      @NonNull MaterialButton fetch, @NonNull TextInputEditText interval,
      @NonNull TextInputLayout intervalLayout, @NonNull TextView managedNote,
      @NonNull TextInputEditText name, @NonNull TextInputLayout nameLayout,
      @NonNull LinearLayout remoteGroup, @NonNull LinearLayout sourceGroup,
      @NonNull ChipGroup sourceKind, @NonNull Chip sourceManual, @NonNull Chip sourceUrl,
      @NonNull TextView summary, @NonNull LinearLayout updateGroup, @NonNull TextInputEditText url,
      @NonNull TextInputLayout urlLayout) {
    this.rootView = rootView;
    this.addEntries = addEntries;
    this.autoUpdate = autoUpdate;
    this.fetch = fetch;
    this.interval = interval;
    this.intervalLayout = intervalLayout;
    this.managedNote = managedNote;
    this.name = name;
    this.nameLayout = nameLayout;
    this.remoteGroup = remoteGroup;
    this.sourceGroup = sourceGroup;
    this.sourceKind = sourceKind;
    this.sourceManual = sourceManual;
    this.sourceUrl = sourceUrl;
    this.summary = summary;
    this.updateGroup = updateGroup;
    this.url = url;
    this.urlLayout = urlLayout;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): the card gets no parent layout params and stays
   * detached.
   */
  @NonNull
  public static LayoutIpListEditHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutIpListEditHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view. Attaching is done below only when
    // asked, and then parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.layout_ip_list_edit_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to MaterialCardView only at the return, so a wrong root type throws
   * ClassCastException after all seventeen children are found. A child of the wrong class throws
   * at its own cast.
   */
  @NonNull
  public static LayoutIpListEditHeaderBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Example: if both name and url are absent, the block breaks at the seventh lookup, name. The
    // message names name, and url is never searched.
    missingId: {
      id = R.id.add_entries;
      MaterialButton addEntries = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (addEntries == null) {
        break missingId;
      }

      id = R.id.auto_update;
      SwitchMaterial autoUpdate = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (autoUpdate == null) {
        break missingId;
      }

      id = R.id.fetch;
      MaterialButton fetch = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (fetch == null) {
        break missingId;
      }

      id = R.id.interval;
      TextInputEditText interval = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (interval == null) {
        break missingId;
      }

      id = R.id.interval_layout;
      TextInputLayout intervalLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (intervalLayout == null) {
        break missingId;
      }

      id = R.id.managed_note;
      TextView managedNote = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (managedNote == null) {
        break missingId;
      }

      id = R.id.name;
      TextInputEditText name = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_layout;
      TextInputLayout nameLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.remote_group;
      LinearLayout remoteGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (remoteGroup == null) {
        break missingId;
      }

      id = R.id.source_group;
      LinearLayout sourceGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (sourceGroup == null) {
        break missingId;
      }

      id = R.id.source_kind;
      ChipGroup sourceKind = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (sourceKind == null) {
        break missingId;
      }

      id = R.id.source_manual;
      Chip sourceManual = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (sourceManual == null) {
        break missingId;
      }

      id = R.id.source_url;
      Chip sourceUrl = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (sourceUrl == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.update_group;
      LinearLayout updateGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (updateGroup == null) {
        break missingId;
      }

      id = R.id.url;
      TextInputEditText url = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      id = R.id.url_layout;
      TextInputLayout urlLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (urlLayout == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view.
      return new LayoutIpListEditHeaderBinding((MaterialCardView) rootView, addEntries, autoUpdate,
          fetch, interval, intervalLayout, managedNote, name, nameLayout, remoteGroup, sourceGroup,
          sourceKind, sourceManual, sourceUrl, summary, updateGroup, url, urlLayout);
    }
    // getResourceName gives the full name of the failed id, including its package, type and entry.
    // An id these resources do not know throws NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

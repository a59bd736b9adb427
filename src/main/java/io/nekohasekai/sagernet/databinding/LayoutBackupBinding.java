/*
 * Binds the backup screen, whose ScrollView root holds four checkboxes and six buttons. inflate
 * builds the layout and hands it to bind, which looks up ten ids in order and throws, naming the
 * first one that is absent. Otherwise bind returns an instance whose public fields never change,
 * so callers attach listeners and read checkbox state through them.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutBackupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button backupCreate;

  /**
   * Holds only the widget; the checked state is read from the CheckBox when needed and is not
   * stored in this class.
   */
  @NonNull
  public final CheckBox backupIpLists;

  @NonNull
  public final CheckBox backupProfiles;

  @NonNull
  public final Button backupRestore;

  @NonNull
  public final CheckBox backupRoutes;

  @NonNull
  public final CheckBox backupSettings;

  @NonNull
  public final Button backupShare;

  @NonNull
  public final Button backupToWebdav;

  @NonNull
  public final Button restoreFromWebdav;

  @NonNull
  public final Button webdavSettings;

  /**
   * Private; reached only from bind once every lookup has returned a view.
   */
  private LayoutBackupBinding(@NonNull ScrollView rootView, @NonNull Button backupCreate,
      @NonNull CheckBox backupIpLists, @NonNull CheckBox backupProfiles,
      @NonNull Button backupRestore, @NonNull CheckBox backupRoutes,
      @NonNull CheckBox backupSettings, @NonNull Button backupShare,
      @NonNull Button backupToWebdav, @NonNull Button restoreFromWebdav,
      @NonNull Button webdavSettings) {
    this.rootView = rootView;
    this.backupCreate = backupCreate;
    this.backupIpLists = backupIpLists;
    this.backupProfiles = backupProfiles;
    this.backupRestore = backupRestore;
    this.backupRoutes = backupRoutes;
    this.backupSettings = backupSettings;
    this.backupShare = backupShare;
    this.backupToWebdav = backupToWebdav;
    this.restoreFromWebdav = restoreFromWebdav;
    this.webdavSettings = webdavSettings;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * The result has no parent and no layout params from a container; the caller adds getRoot
   * wherever it belongs.
   */
  @NonNull
  public static LayoutBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the ScrollView itself, which bind needs as its
    // root.
    View root = inflater.inflate(R.layout.layout_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast: the first missing id ends the lookups, so at most one id is reported per call.
   */
  @NonNull
  public static LayoutBackupBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with its id when the view is missing.
    int id;
    // Ids are checked in alphabetical order, so checkboxes and buttons are interleaved rather than
    // grouped.
    missingId: {
      id = R.id.backup_create;
      Button backupCreate = ViewBindings.findChildViewById(rootView, id);
      if (backupCreate == null) {
        break missingId;
      }

      id = R.id.backup_ip_lists;
      CheckBox backupIpLists = ViewBindings.findChildViewById(rootView, id);
      if (backupIpLists == null) {
        break missingId;
      }

      id = R.id.backup_profiles;
      CheckBox backupProfiles = ViewBindings.findChildViewById(rootView, id);
      if (backupProfiles == null) {
        break missingId;
      }

      id = R.id.backup_restore;
      Button backupRestore = ViewBindings.findChildViewById(rootView, id);
      if (backupRestore == null) {
        break missingId;
      }

      id = R.id.backup_routes;
      CheckBox backupRoutes = ViewBindings.findChildViewById(rootView, id);
      if (backupRoutes == null) {
        break missingId;
      }

      id = R.id.backup_settings;
      CheckBox backupSettings = ViewBindings.findChildViewById(rootView, id);
      if (backupSettings == null) {
        break missingId;
      }

      id = R.id.backup_share;
      Button backupShare = ViewBindings.findChildViewById(rootView, id);
      if (backupShare == null) {
        break missingId;
      }

      id = R.id.backup_to_webdav;
      Button backupToWebdav = ViewBindings.findChildViewById(rootView, id);
      if (backupToWebdav == null) {
        break missingId;
      }

      id = R.id.restore_from_webdav;
      Button restoreFromWebdav = ViewBindings.findChildViewById(rootView, id);
      if (restoreFromWebdav == null) {
        break missingId;
      }

      id = R.id.webdav_settings;
      Button webdavSettings = ViewBindings.findChildViewById(rootView, id);
      if (webdavSettings == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the ScrollView cast throws ClassCastException
      // for any other root type.
      return new LayoutBackupBinding((ScrollView) rootView, backupCreate, backupIpLists,
          backupProfiles, backupRestore, backupRoutes, backupSettings, backupShare,
          backupToWebdav, restoreFromWebdav, webdavSettings);
    }
    // If only webdav_settings is missing, the nine earlier lookups pass and the message names
    // webdav_settings.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the diagnostics layout, rooted at a ScrollView, to ten typed children: four check boxes,
 * four buttons, a linear progress indicator and a status text. inflate creates the view tree from
 * the layout resource and passes it to bind. bind resolves every child in a fixed order before the
 * private constructor runs, so no field of an instance is null. getRoot returns the same
 * ScrollView that was bound.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutDiagnosticsBinding implements ViewBinding {
  /**
   * Typed as ScrollView, matching the cast in bind and the return type of getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox diagnosticsContention;

  @NonNull
  public final CheckBox diagnosticsHideSensitive;

  @NonNull
  public final CheckBox diagnosticsIncludeLogs;

  @NonNull
  public final LinearProgressIndicator diagnosticsProgress;

  @NonNull
  public final Button diagnosticsSave;

  @NonNull
  public final Button diagnosticsShare;

  @NonNull
  public final Button diagnosticsStart;

  @NonNull
  public final TextView diagnosticsStatus;

  @NonNull
  public final Button diagnosticsStop;

  @NonNull
  public final CheckBox diagnosticsTrace;

  private LayoutDiagnosticsBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox diagnosticsContention, @NonNull CheckBox diagnosticsHideSensitive,
      @NonNull CheckBox diagnosticsIncludeLogs,
      @NonNull LinearProgressIndicator diagnosticsProgress, @NonNull Button diagnosticsSave,
      @NonNull Button diagnosticsShare, @NonNull Button diagnosticsStart,
      @NonNull TextView diagnosticsStatus, @NonNull Button diagnosticsStop,
      @NonNull CheckBox diagnosticsTrace) {
    this.rootView = rootView;
    this.diagnosticsContention = diagnosticsContention;
    this.diagnosticsHideSensitive = diagnosticsHideSensitive;
    this.diagnosticsIncludeLogs = diagnosticsIncludeLogs;
    this.diagnosticsProgress = diagnosticsProgress;
    this.diagnosticsSave = diagnosticsSave;
    this.diagnosticsShare = diagnosticsShare;
    this.diagnosticsStart = diagnosticsStart;
    this.diagnosticsStatus = diagnosticsStatus;
    this.diagnosticsStop = diagnosticsStop;
    this.diagnosticsTrace = diagnosticsTrace;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build layout params for it while attachToRoot stays
    // false. The explicit addView below attaches the root only on request, so a true
    // attachToParent with a null parent fails there.
    View root = inflater.inflate(R.layout.layout_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDiagnosticsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.diagnostics_contention;
      CheckBox diagnosticsContention = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsContention == null) {
        break missingId;
      }

      id = R.id.diagnostics_hide_sensitive;
      CheckBox diagnosticsHideSensitive = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsHideSensitive == null) {
        break missingId;
      }

      id = R.id.diagnostics_include_logs;
      CheckBox diagnosticsIncludeLogs = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsIncludeLogs == null) {
        break missingId;
      }

      id = R.id.diagnostics_progress;
      // The progress view must be a LinearProgressIndicator; only the id is checked here, and the
      // declared type is assumed for the returned view.
      LinearProgressIndicator diagnosticsProgress = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsProgress == null) {
        break missingId;
      }

      id = R.id.diagnostics_save;
      Button diagnosticsSave = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsSave == null) {
        break missingId;
      }

      id = R.id.diagnostics_share;
      Button diagnosticsShare = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsShare == null) {
        break missingId;
      }

      id = R.id.diagnostics_start;
      Button diagnosticsStart = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsStart == null) {
        break missingId;
      }

      id = R.id.diagnostics_status;
      TextView diagnosticsStatus = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsStatus == null) {
        break missingId;
      }

      id = R.id.diagnostics_stop;
      Button diagnosticsStop = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsStop == null) {
        break missingId;
      }

      id = R.id.diagnostics_trace;
      CheckBox diagnosticsTrace = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsTrace == null) {
        break missingId;
      }

      // All ten children were found. The cast requires the bound view to be a ScrollView, and a
      // root of another type throws ClassCastException here.
      return new LayoutDiagnosticsBinding((ScrollView) rootView, diagnosticsContention,
          diagnosticsHideSensitive, diagnosticsIncludeLogs, diagnosticsProgress, diagnosticsSave,
          diagnosticsShare, diagnosticsStart, diagnosticsStatus, diagnosticsStop, diagnosticsTrace);
    }
    // Reached only by a break, so id names the first lookup that failed; getResourceName turns it
    // into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds a CoordinatorLayout-rooted screen with 33 typed references, covering text views, buttons,
 * chips, a chip group, two auto-complete inputs, an edit text, three input layouts, a recycler
 * view, a linear progress indicator, an app bar and nested containers. The inflate overloads build
 * the tree and pass its root to bind. bind looks up 32 children by id in a fixed order and reuses
 * the root itself for the remaining field. If any lookup returns null it stops and throws
 * NullPointerException naming the first missing id. The finished binding holds only final
 * references, so callers read views from fields and never search again.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutResolverScanBinding {
  /**
   * The same object as coordinator: bind assigns the root to both, so getRoot() == coordinator
   * always holds.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * baseList and baseListLayout are resolved independently from the root; the binding does not
   * check that one sits inside the other. The same holds for concurrency with concurrencyLayout
   * and stopAfter with stopAfterLayout.
   */
  @NonNull
  public final MaterialAutoCompleteTextView baseList;

  @NonNull
  public final TextInputLayout baseListLayout;

  @NonNull
  public final TextView columnAddress;

  @NonNull
  public final TextView columnLatency;

  @NonNull
  public final TextView columnLoss;

  @NonNull
  public final TextView columnPort;

  @NonNull
  public final LinearLayout columns;

  @NonNull
  public final MaterialAutoCompleteTextView concurrency;

  @NonNull
  public final TextInputLayout concurrencyLayout;

  /**
   * A CoordinatorLayout found by id among the root's descendants, unlike coordinator, which is the
   * root itself; the two are separate objects.
   */
  @NonNull
  public final CoordinatorLayout content;

  /**
   * Never looked up by id; it is just the root under a second name.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final Chip copyResults;

  @NonNull
  public final Chip exportResults;

  @NonNull
  public final AppBarLayout header;

  @NonNull
  public final TextView intro;

  /**
   * log0, log1 and log2 are three separate required text views; losing any one of them fails the
   * whole bind.
   */
  @NonNull
  public final TextView log0;

  @NonNull
  public final TextView log1;

  @NonNull
  public final TextView log2;

  @NonNull
  public final Button manageLists;

  @NonNull
  public final Button pauseButton;

  /**
   * Here the id progress is a LinearProgressIndicator; LayoutProgressListBinding uses the same id
   * for a TextView inside its own root.
   */
  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final Chip removeResults;

  @NonNull
  public final ChipGroup resultActions;

  /**
   * A plain RecyclerView; the binding sets no adapter or layout manager, so the caller must supply
   * both before it shows rows.
   */
  @NonNull
  public final RecyclerView results;

  @NonNull
  public final TextView resultsSummary;

  @NonNull
  public final LinearLayout runPanel;

  @NonNull
  public final Chip saveAsList;

  @NonNull
  public final LinearLayout settings;

  @NonNull
  public final Button startButton;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextInputEditText stopAfter;

  @NonNull
  public final TextInputLayout stopAfterLayout;

  @NonNull
  public final Chip useAsResolvers;

  /**
   * Arguments map to fields by position. Ten parameters are TextView, five are Chip and three are
   * Button, so swapping two of the same type in bind would still compile and silently bind the
   * wrong view.
   */
  private LayoutResolverScanBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialAutoCompleteTextView baseList, @NonNull TextInputLayout baseListLayout,
      @NonNull TextView columnAddress, @NonNull TextView columnLatency,
      @NonNull TextView columnLoss, @NonNull TextView columnPort, @NonNull LinearLayout columns,
      @NonNull MaterialAutoCompleteTextView concurrency,
      @NonNull TextInputLayout concurrencyLayout, @NonNull CoordinatorLayout content,
      @NonNull CoordinatorLayout coordinator, @NonNull Chip copyResults,
      @NonNull Chip exportResults, @NonNull AppBarLayout header, @NonNull TextView intro,
      @NonNull TextView log0, @NonNull TextView log1, @NonNull TextView log2,
      @NonNull Button manageLists, @NonNull Button pauseButton,
      @NonNull LinearProgressIndicator progress, @NonNull Chip removeResults,
      @NonNull ChipGroup resultActions, @NonNull RecyclerView results,
      @NonNull TextView resultsSummary, @NonNull LinearLayout runPanel, @NonNull Chip saveAsList,
      @NonNull LinearLayout settings, @NonNull Button startButton, @NonNull TextView status,
      @NonNull TextInputEditText stopAfter, @NonNull TextInputLayout stopAfterLayout,
      @NonNull Chip useAsResolvers) {
    this.rootView = rootView;
    this.baseList = baseList;
    this.baseListLayout = baseListLayout;
    this.columnAddress = columnAddress;
    this.columnLatency = columnLatency;
    this.columnLoss = columnLoss;
    this.columnPort = columnPort;
    this.columns = columns;
    this.concurrency = concurrency;
    this.concurrencyLayout = concurrencyLayout;
    this.content = content;
    this.coordinator = coordinator;
    this.copyResults = copyResults;
    this.exportResults = exportResults;
    this.header = header;
    this.intro = intro;
    this.log0 = log0;
    this.log1 = log1;
    this.log2 = log2;
    this.manageLists = manageLists;
    this.pauseButton = pauseButton;
    this.progress = progress;
    this.removeResults = removeResults;
    this.resultActions = resultActions;
    this.results = results;
    this.resultsSummary = resultsSummary;
    this.runPanel = runPanel;
    this.saveAsList = saveAsList;
    this.settings = settings;
    this.startButton = startButton;
    this.status = status;
    this.stopAfter = stopAfter;
    this.stopAfterLayout = stopAfterLayout;
    this.useAsResolvers = useAsResolvers;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutResolverScanBinding inflate(@NonNull LayoutInflater inflater) {
    // The view tree is detached and has no parent layout params; the caller attaches getRoot()
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutResolverScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off and done by addView below, so the returned root is always the
    // layout's own top view; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_resolver_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutResolverScanBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // Lookups run in the field order, so the error names the first absent id: with both header and
    // use_as_resolvers missing, the exception reports header.
    missingId: {
      id = R.id.base_list;
      // A view of a different type under this id throws ClassCastException here, not the
      // missing-view exception; the same applies to every cast below.
      MaterialAutoCompleteTextView baseList = (MaterialAutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
      if (baseList == null) {
        break missingId;
      }

      id = R.id.base_list_layout;
      TextInputLayout baseListLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (baseListLayout == null) {
        break missingId;
      }

      id = R.id.column_address;
      TextView columnAddress = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (columnAddress == null) {
        break missingId;
      }

      id = R.id.column_latency;
      TextView columnLatency = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (columnLatency == null) {
        break missingId;
      }

      id = R.id.column_loss;
      TextView columnLoss = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (columnLoss == null) {
        break missingId;
      }

      id = R.id.column_port;
      TextView columnPort = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (columnPort == null) {
        break missingId;
      }

      id = R.id.columns;
      LinearLayout columns = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (columns == null) {
        break missingId;
      }

      id = R.id.concurrency;
      MaterialAutoCompleteTextView concurrency = (MaterialAutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
      if (concurrency == null) {
        break missingId;
      }

      id = R.id.concurrency_layout;
      TextInputLayout concurrencyLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (concurrencyLayout == null) {
        break missingId;
      }

      id = R.id.content;
      // A descendant with the id content is required, and it must itself be a CoordinatorLayout
      // for this cast to pass.
      CoordinatorLayout content = (CoordinatorLayout) ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // The root cast runs partway through, after ten lookups have succeeded. A root that is not a
      // CoordinatorLayout therefore fails here with ClassCastException, before any later missing
      // view can be reported.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.copy_results;
      Chip copyResults = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (copyResults == null) {
        break missingId;
      }

      id = R.id.export_results;
      Chip exportResults = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (exportResults == null) {
        break missingId;
      }

      id = R.id.header;
      AppBarLayout header = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.log_0;
      TextView log0 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (log0 == null) {
        break missingId;
      }

      id = R.id.log_1;
      TextView log1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (log1 == null) {
        break missingId;
      }

      id = R.id.log_2;
      TextView log2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (log2 == null) {
        break missingId;
      }

      id = R.id.manage_lists;
      Button manageLists = (Button) ViewBindings.findChildViewById(rootView, id);
      if (manageLists == null) {
        break missingId;
      }

      id = R.id.pause_button;
      Button pauseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.progress;
      // Cast to LinearProgressIndicator; a layout that binds a TextView to this id would throw
      // ClassCastException.
      LinearProgressIndicator progress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.remove_results;
      Chip removeResults = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (removeResults == null) {
        break missingId;
      }

      id = R.id.result_actions;
      ChipGroup resultActions = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (resultActions == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.results_summary;
      TextView resultsSummary = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (resultsSummary == null) {
        break missingId;
      }

      id = R.id.run_panel;
      LinearLayout runPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (runPanel == null) {
        break missingId;
      }

      id = R.id.save_as_list;
      Chip saveAsList = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (saveAsList == null) {
        break missingId;
      }

      id = R.id.settings;
      LinearLayout settings = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.start_button;
      Button startButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stop_after;
      TextInputEditText stopAfter = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (stopAfter == null) {
        break missingId;
      }

      id = R.id.stop_after_layout;
      TextInputLayout stopAfterLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (stopAfterLayout == null) {
        break missingId;
      }

      id = R.id.use_as_resolvers;
      Chip useAsResolvers = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (useAsResolvers == null) {
        break missingId;
      }

      // Reached only when all 32 lookups succeed; the root is cast again and stored as rootView,
      // the same object already held in coordinator.
      return new LayoutResolverScanBinding((CoordinatorLayout) rootView, baseList, baseListLayout,
          columnAddress, columnLatency, columnLoss, columnPort, columns, concurrency,
          concurrencyLayout, content, coordinator, copyResults, exportResults, header, intro, log0,
          log1, log2, manageLists, pauseButton, progress, removeResults, resultActions, results,
          resultsSummary, runPanel, saveAsList, settings, startButton, status, stopAfter,
          stopAfterLayout, useAsResolvers);
    }
    // The error carries the full resource name of the id left in id, which is the first lookup
    // that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the group-list screen, which has a LinearLayout root, to six typed child views held in
 * public final fields. inflate inflates the layout and hands the root to bind. bind looks up each
 * child by id and either builds the binding or throws, naming the first id it did not find. No
 * field aliases the root, so it is reached only through getRoot.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutGroupListBinding {
  /**
   * Returned by getRoot. bind casts the root to LinearLayout, so any other root type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPager2 groupPager;

  @NonNull
  public final LinearProgressIndicator groupProgress;

  @NonNull
  public final TabLayout groupTab;

  @NonNull
  public final CoordinatorLayout profilesContent;

  @NonNull
  public final TextView runtimeStatus;

  @NonNull
  public final FrameLayout testPanelContainer;

  /**
   * Only bind calls this, after every child lookup has returned non-null.
   */
  private LayoutGroupListBinding(@NonNull LinearLayout rootView, @NonNull ViewPager2 groupPager,
      @NonNull LinearProgressIndicator groupProgress, @NonNull TabLayout groupTab,
      @NonNull CoordinatorLayout profilesContent, @NonNull TextView runtimeStatus,
      @NonNull FrameLayout testPanelContainer) {
    this.rootView = rootView;
    this.groupPager = groupPager;
    this.groupProgress = groupProgress;
    this.groupTab = groupTab;
    this.profilesContent = profilesContent;
    this.runtimeStatus = runtimeStatus;
    this.testPanelContainer = testPanelContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If a parent is given, it only supplies layout params here. Attaching happens on the next
    // lines, so bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.layout_group_list, parent, false);
    // Passing true with a null parent fails with a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order, from group_pager through test_panel_container, and each result
   * is cast to its field's class.
   */
  @NonNull
  public static LayoutGroupListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.group_pager;
      ViewPager2 groupPager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
      if (groupPager == null) {
        break missingId;
      }

      id = R.id.group_progress;
      LinearProgressIndicator groupProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (groupProgress == null) {
        break missingId;
      }

      id = R.id.group_tab;
      TabLayout groupTab = (TabLayout) ViewBindings.findChildViewById(rootView, id);
      if (groupTab == null) {
        break missingId;
      }

      id = R.id.profiles_content;
      CoordinatorLayout profilesContent = (CoordinatorLayout) ViewBindings.findChildViewById(rootView, id);
      if (profilesContent == null) {
        break missingId;
      }

      id = R.id.runtime_status;
      TextView runtimeStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (runtimeStatus == null) {
        break missingId;
      }

      id = R.id.test_panel_container;
      FrameLayout testPanelContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (testPanelContainer == null) {
        break missingId;
      }

      // The root cast happens only here, after all six lookups, so a missing child is reported
      // before a wrong root type would be.
      return new LayoutGroupListBinding((LinearLayout) rootView, groupPager, groupProgress,
          groupTab, profilesContent, runtimeStatus, testPanelContainer);
    }
    // The int id left over from the failed step becomes its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

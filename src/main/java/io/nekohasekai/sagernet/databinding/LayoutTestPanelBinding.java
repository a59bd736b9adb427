/*
 * Wraps the view tree of a card-shaped test panel and exposes 39 of its views as typed final
 * fields, so callers never look them up by id. Both inflate overloads build the tree from
 * R.layout.layout_test_panel and pass it to bind. bind is also the entry point for a tree inflated
 * elsewhere. It resolves each required id in a fixed sequence and throws at the first one it
 * cannot find, so any binding it returns has every field filled. The root card is stored twice, as
 * the private root and as testPanel.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.test.LatencyHistogramView;
import io.nekohasekai.sagernet.ui.test.SegmentedProgressView;
import io.nekohasekai.sagernet.ui.test.TestPanelScrollView;
import io.nekohasekai.sagernet.ui.test.ThroughputChartView;

public final class LayoutTestPanelBinding implements ViewBinding {
  /**
   * The card the whole tree hangs from; returned by getRoot and the same object as testPanel.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Not searched for by id in bind: the root passed in is cast and stored here directly, whatever
   * id it carries.
   */
  @NonNull
  public final MaterialCardView testPanel;

  /**
   * The five Chip fields and the ChipGroup below are each resolved on their own by id. A chip is
   * found anywhere under the root, and bind does not check that it sits inside testPanelActions.
   */
  @NonNull
  public final Chip testPanelActionConnect;

  @NonNull
  public final Chip testPanelActionRemove;

  @NonNull
  public final Chip testPanelActionRetest;

  @NonNull
  public final Chip testPanelActionSort;

  @NonNull
  public final Chip testPanelActionStopOther;

  @NonNull
  public final ChipGroup testPanelActions;

  /**
   * testPanelBody, testPanelChart, testPanelHistogram and testPanelProgress are typed with the
   * app's own view classes. If the element with that id has a different class, the assignment in
   * bind fails with ClassCastException instead of the missing-id NullPointerException.
   */
  @NonNull
  public final TestPanelScrollView testPanelBody;

  @NonNull
  public final ThroughputChartView testPanelChart;

  @NonNull
  public final AppCompatImageButton testPanelClose;

  @NonNull
  public final LinearLayout testPanelContent;

  @NonNull
  public final ChipGroup testPanelCountries;

  @NonNull
  public final LinearLayout testPanelCountrySection;

  @NonNull
  public final TextView testPanelCountryTitle;

  @NonNull
  public final AppCompatImageButton testPanelExpand;

  @NonNull
  public final TextView testPanelFailedCount;

  @NonNull
  public final LinearLayout testPanelHeader;

  @NonNull
  public final LatencyHistogramView testPanelHistogram;

  @NonNull
  public final TextView testPanelHistogramLegend;

  @NonNull
  public final AppCompatImageView testPanelIcon;

  @NonNull
  public final TextView testPanelIps;

  @NonNull
  public final LinearLayout testPanelLatencySection;

  @NonNull
  public final TextView testPanelLatencyTitle;

  @NonNull
  public final TextView testPanelLive;

  @NonNull
  public final TextView testPanelOkCount;

  @NonNull
  public final TextView testPanelPendingCount;

  @NonNull
  public final TextView testPanelPendingLabel;

  @NonNull
  public final SegmentedProgressView testPanelProgress;

  @NonNull
  public final LinearLayout testPanelRankList;

  @NonNull
  public final TextView testPanelRankMore;

  @NonNull
  public final LinearLayout testPanelRankSection;

  @NonNull
  public final TextView testPanelRankTitle;

  @NonNull
  public final TextView testPanelSpeedProfile;

  @NonNull
  public final LinearLayout testPanelSpeedSection;

  @NonNull
  public final TextView testPanelSpeedServer;

  @NonNull
  public final TextView testPanelSpeedValues;

  @NonNull
  public final TextView testPanelStatus;

  /**
   * The only MaterialButton here; the other action controls are Chip. Changing its type in the
   * layout needs the same change here, in the constructor and in bind.
   */
  @NonNull
  public final MaterialButton testPanelStop;

  @NonNull
  public final TextView testPanelTitle;

  /**
   * Many neighbouring parameters share a type (TextView, LinearLayout, Chip), so a reordering here
   * or in the call in bind still compiles but binds the wrong views. The parameter order must
   * match that call exactly.
   */
  private LayoutTestPanelBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView testPanel, @NonNull Chip testPanelActionConnect,
      @NonNull Chip testPanelActionRemove, @NonNull Chip testPanelActionRetest,
      @NonNull Chip testPanelActionSort, @NonNull Chip testPanelActionStopOther,
      @NonNull ChipGroup testPanelActions, @NonNull TestPanelScrollView testPanelBody,
      @NonNull ThroughputChartView testPanelChart,
      @NonNull AppCompatImageButton testPanelClose, @NonNull LinearLayout testPanelContent,
      @NonNull ChipGroup testPanelCountries, @NonNull LinearLayout testPanelCountrySection,
      @NonNull TextView testPanelCountryTitle, @NonNull AppCompatImageButton testPanelExpand,
      @NonNull TextView testPanelFailedCount, @NonNull LinearLayout testPanelHeader,
      @NonNull LatencyHistogramView testPanelHistogram,
      @NonNull TextView testPanelHistogramLegend, @NonNull AppCompatImageView testPanelIcon,
      @NonNull TextView testPanelIps, @NonNull LinearLayout testPanelLatencySection,
      @NonNull TextView testPanelLatencyTitle, @NonNull TextView testPanelLive,
      @NonNull TextView testPanelOkCount, @NonNull TextView testPanelPendingCount,
      @NonNull TextView testPanelPendingLabel, @NonNull SegmentedProgressView testPanelProgress,
      @NonNull LinearLayout testPanelRankList, @NonNull TextView testPanelRankMore,
      @NonNull LinearLayout testPanelRankSection, @NonNull TextView testPanelRankTitle,
      @NonNull TextView testPanelSpeedProfile, @NonNull LinearLayout testPanelSpeedSection,
      @NonNull TextView testPanelSpeedServer, @NonNull TextView testPanelSpeedValues,
      @NonNull TextView testPanelStatus, @NonNull MaterialButton testPanelStop,
      @NonNull TextView testPanelTitle) {
    // Plain reference copies with no null checks; correctness relies on bind having already
    // rejected any missing view. rootView and testPanel receive the same card.
    this.rootView = rootView;
    this.testPanel = testPanel;
    this.testPanelActionConnect = testPanelActionConnect;
    this.testPanelActionRemove = testPanelActionRemove;
    this.testPanelActionRetest = testPanelActionRetest;
    this.testPanelActionSort = testPanelActionSort;
    this.testPanelActionStopOther = testPanelActionStopOther;
    this.testPanelActions = testPanelActions;
    this.testPanelBody = testPanelBody;
    this.testPanelChart = testPanelChart;
    this.testPanelClose = testPanelClose;
    this.testPanelContent = testPanelContent;
    this.testPanelCountries = testPanelCountries;
    this.testPanelCountrySection = testPanelCountrySection;
    this.testPanelCountryTitle = testPanelCountryTitle;
    this.testPanelExpand = testPanelExpand;
    this.testPanelFailedCount = testPanelFailedCount;
    this.testPanelHeader = testPanelHeader;
    this.testPanelHistogram = testPanelHistogram;
    this.testPanelHistogramLegend = testPanelHistogramLegend;
    this.testPanelIcon = testPanelIcon;
    this.testPanelIps = testPanelIps;
    this.testPanelLatencySection = testPanelLatencySection;
    this.testPanelLatencyTitle = testPanelLatencyTitle;
    this.testPanelLive = testPanelLive;
    this.testPanelOkCount = testPanelOkCount;
    this.testPanelPendingCount = testPanelPendingCount;
    this.testPanelPendingLabel = testPanelPendingLabel;
    this.testPanelProgress = testPanelProgress;
    this.testPanelRankList = testPanelRankList;
    this.testPanelRankMore = testPanelRankMore;
    this.testPanelRankSection = testPanelRankSection;
    this.testPanelRankTitle = testPanelRankTitle;
    this.testPanelSpeedProfile = testPanelSpeedProfile;
    this.testPanelSpeedSection = testPanelSpeedSection;
    this.testPanelSpeedServer = testPanelSpeedServer;
    this.testPanelSpeedValues = testPanelSpeedValues;
    this.testPanelStatus = testPanelStatus;
    this.testPanelStop = testPanelStop;
    this.testPanelTitle = testPanelTitle;
  }

  /**
   * Narrows ViewBinding's View return type to MaterialCardView, so callers get the card without a
   * cast.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater has no container to build layout params from, so the root's own
   * layout_ attributes from the XML are dropped.
   */
  @NonNull
  public static LayoutTestPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used to build the root's layout params even when attachToParent is false. When
   * attachToParent is true, parent must be non-null or addView throws NullPointerException.
   */
  @NonNull
  public static LayoutTestPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand afterwards. With true,
    // LayoutInflater would return the parent rather than the inflated root, and bind would be
    // handed the wrong view.
    View root = inflater.inflate(R.layout.layout_test_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing-id failure leaves the root already added to parent.
    return bind(root);
  }

  /**
   * Accepts a root inflated anywhere, as long as it is a MaterialCardView. Otherwise the cast on
   * the first line of the block throws ClassCastException before any id is checked.
   */
  @NonNull
  public static LayoutTestPanelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is overwritten before each lookup, so when a lookup returns null and breaks out of this
    // block, id still holds the missing view's id. The return at the end of the block is the only
    // way to skip the throw after it.
    missingId: {
      // This cast runs before any lookup, unlike in bindings that cast the root only when building
      // the result.
      MaterialCardView testPanel = (MaterialCardView) rootView;

      // Lookups run in alphabetical order of the id names, not in layout nesting order, so with
      // several views missing the error names the alphabetically first. For example, if
      // test_panel_close and test_panel_actions are both absent, the message cites
      // test_panel_actions, whose lookup comes earlier.
      id = R.id.test_panel_action_connect;
      Chip testPanelActionConnect = ViewBindings.findChildViewById(rootView, id);
      // A null result means the search below the root found no view with this id; break leaves the
      // block with id still set to it.
      if (testPanelActionConnect == null) {
        break missingId;
      }

      id = R.id.test_panel_action_remove;
      Chip testPanelActionRemove = ViewBindings.findChildViewById(rootView, id);
      if (testPanelActionRemove == null) {
        break missingId;
      }

      id = R.id.test_panel_action_retest;
      Chip testPanelActionRetest = ViewBindings.findChildViewById(rootView, id);
      if (testPanelActionRetest == null) {
        break missingId;
      }

      id = R.id.test_panel_action_sort;
      Chip testPanelActionSort = ViewBindings.findChildViewById(rootView, id);
      if (testPanelActionSort == null) {
        break missingId;
      }

      id = R.id.test_panel_action_stop_other;
      Chip testPanelActionStopOther = ViewBindings.findChildViewById(rootView, id);
      if (testPanelActionStopOther == null) {
        break missingId;
      }

      id = R.id.test_panel_actions;
      ChipGroup testPanelActions = ViewBindings.findChildViewById(rootView, id);
      if (testPanelActions == null) {
        break missingId;
      }

      id = R.id.test_panel_body;
      TestPanelScrollView testPanelBody = ViewBindings.findChildViewById(rootView, id);
      if (testPanelBody == null) {
        break missingId;
      }

      id = R.id.test_panel_chart;
      ThroughputChartView testPanelChart = ViewBindings.findChildViewById(rootView, id);
      if (testPanelChart == null) {
        break missingId;
      }

      id = R.id.test_panel_close;
      AppCompatImageButton testPanelClose = ViewBindings.findChildViewById(rootView, id);
      if (testPanelClose == null) {
        break missingId;
      }

      id = R.id.test_panel_content;
      LinearLayout testPanelContent = ViewBindings.findChildViewById(rootView, id);
      if (testPanelContent == null) {
        break missingId;
      }

      id = R.id.test_panel_countries;
      ChipGroup testPanelCountries = ViewBindings.findChildViewById(rootView, id);
      if (testPanelCountries == null) {
        break missingId;
      }

      id = R.id.test_panel_country_section;
      LinearLayout testPanelCountrySection = ViewBindings.findChildViewById(rootView, id);
      if (testPanelCountrySection == null) {
        break missingId;
      }

      id = R.id.test_panel_country_title;
      TextView testPanelCountryTitle = ViewBindings.findChildViewById(rootView, id);
      if (testPanelCountryTitle == null) {
        break missingId;
      }

      id = R.id.test_panel_expand;
      AppCompatImageButton testPanelExpand = ViewBindings.findChildViewById(rootView, id);
      if (testPanelExpand == null) {
        break missingId;
      }

      id = R.id.test_panel_failed_count;
      TextView testPanelFailedCount = ViewBindings.findChildViewById(rootView, id);
      if (testPanelFailedCount == null) {
        break missingId;
      }

      id = R.id.test_panel_header;
      LinearLayout testPanelHeader = ViewBindings.findChildViewById(rootView, id);
      if (testPanelHeader == null) {
        break missingId;
      }

      id = R.id.test_panel_histogram;
      LatencyHistogramView testPanelHistogram = ViewBindings.findChildViewById(rootView, id);
      if (testPanelHistogram == null) {
        break missingId;
      }

      id = R.id.test_panel_histogram_legend;
      TextView testPanelHistogramLegend = ViewBindings.findChildViewById(rootView, id);
      if (testPanelHistogramLegend == null) {
        break missingId;
      }

      id = R.id.test_panel_icon;
      AppCompatImageView testPanelIcon = ViewBindings.findChildViewById(rootView, id);
      if (testPanelIcon == null) {
        break missingId;
      }

      id = R.id.test_panel_ips;
      TextView testPanelIps = ViewBindings.findChildViewById(rootView, id);
      if (testPanelIps == null) {
        break missingId;
      }

      id = R.id.test_panel_latency_section;
      LinearLayout testPanelLatencySection = ViewBindings.findChildViewById(rootView, id);
      if (testPanelLatencySection == null) {
        break missingId;
      }

      id = R.id.test_panel_latency_title;
      TextView testPanelLatencyTitle = ViewBindings.findChildViewById(rootView, id);
      if (testPanelLatencyTitle == null) {
        break missingId;
      }

      id = R.id.test_panel_live;
      TextView testPanelLive = ViewBindings.findChildViewById(rootView, id);
      if (testPanelLive == null) {
        break missingId;
      }

      id = R.id.test_panel_ok_count;
      TextView testPanelOkCount = ViewBindings.findChildViewById(rootView, id);
      if (testPanelOkCount == null) {
        break missingId;
      }

      id = R.id.test_panel_pending_count;
      TextView testPanelPendingCount = ViewBindings.findChildViewById(rootView, id);
      if (testPanelPendingCount == null) {
        break missingId;
      }

      id = R.id.test_panel_pending_label;
      TextView testPanelPendingLabel = ViewBindings.findChildViewById(rootView, id);
      if (testPanelPendingLabel == null) {
        break missingId;
      }

      id = R.id.test_panel_progress;
      SegmentedProgressView testPanelProgress = ViewBindings.findChildViewById(rootView, id);
      if (testPanelProgress == null) {
        break missingId;
      }

      id = R.id.test_panel_rank_list;
      LinearLayout testPanelRankList = ViewBindings.findChildViewById(rootView, id);
      if (testPanelRankList == null) {
        break missingId;
      }

      id = R.id.test_panel_rank_more;
      TextView testPanelRankMore = ViewBindings.findChildViewById(rootView, id);
      if (testPanelRankMore == null) {
        break missingId;
      }

      id = R.id.test_panel_rank_section;
      LinearLayout testPanelRankSection = ViewBindings.findChildViewById(rootView, id);
      if (testPanelRankSection == null) {
        break missingId;
      }

      id = R.id.test_panel_rank_title;
      TextView testPanelRankTitle = ViewBindings.findChildViewById(rootView, id);
      if (testPanelRankTitle == null) {
        break missingId;
      }

      id = R.id.test_panel_speed_profile;
      TextView testPanelSpeedProfile = ViewBindings.findChildViewById(rootView, id);
      if (testPanelSpeedProfile == null) {
        break missingId;
      }

      id = R.id.test_panel_speed_section;
      LinearLayout testPanelSpeedSection = ViewBindings.findChildViewById(rootView, id);
      if (testPanelSpeedSection == null) {
        break missingId;
      }

      id = R.id.test_panel_speed_server;
      TextView testPanelSpeedServer = ViewBindings.findChildViewById(rootView, id);
      if (testPanelSpeedServer == null) {
        break missingId;
      }

      id = R.id.test_panel_speed_values;
      TextView testPanelSpeedValues = ViewBindings.findChildViewById(rootView, id);
      if (testPanelSpeedValues == null) {
        break missingId;
      }

      id = R.id.test_panel_status;
      TextView testPanelStatus = ViewBindings.findChildViewById(rootView, id);
      if (testPanelStatus == null) {
        break missingId;
      }

      id = R.id.test_panel_stop;
      MaterialButton testPanelStop = ViewBindings.findChildViewById(rootView, id);
      if (testPanelStop == null) {
        break missingId;
      }

      // The last of 38 lookups; passing this check means every required view was found.
      id = R.id.test_panel_title;
      TextView testPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (testPanelTitle == null) {
        break missingId;
      }

      // rootView is cast again and passed alongside testPanel, so the first two constructor
      // arguments are one object.
      return new LayoutTestPanelBinding((MaterialCardView) rootView, testPanel, testPanelActionConnect,
          testPanelActionRemove, testPanelActionRetest, testPanelActionSort,
          testPanelActionStopOther, testPanelActions, testPanelBody, testPanelChart,
          testPanelClose, testPanelContent, testPanelCountries, testPanelCountrySection,
          testPanelCountryTitle, testPanelExpand, testPanelFailedCount, testPanelHeader,
          testPanelHistogram, testPanelHistogramLegend, testPanelIcon, testPanelIps,
          testPanelLatencySection, testPanelLatencyTitle, testPanelLive, testPanelOkCount,
          testPanelPendingCount, testPanelPendingLabel, testPanelProgress, testPanelRankList,
          testPanelRankMore, testPanelRankSection, testPanelRankTitle, testPanelSpeedProfile,
          testPanelSpeedSection, testPanelSpeedServer, testPanelSpeedValues, testPanelStatus,
          testPanelStop, testPanelTitle);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning a partial binding, so no caller ever sees a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

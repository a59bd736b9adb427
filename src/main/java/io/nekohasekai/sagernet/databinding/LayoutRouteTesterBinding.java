/*
 * Holds references to every view of the route tester screen. These include text inputs with their
 * TextInputLayouts for app, domain, IP, port, protocol and target; TCP and UDP network chips; a
 * test button and a progress indicator; and result views such as the card, summary, scope, skipped
 * and steps inside a scroll view. inflate builds the tree from layout_route_tester, and bind
 * resolves each of the 26 looked-up children by id, so code holding the binding can use any field
 * without null checks. The CoordinatorLayout root is exposed twice, through getRoot and the
 * coordinator field.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutRouteTesterBinding implements ViewBinding {
  /**
   * bind casts the passed view to CoordinatorLayout, so inflating a layout with any other root
   * type makes bind throw ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextInputEditText app;

  @NonNull
  public final TextInputLayout appLayout;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this is the same instance
   * getRoot returns, and there is no missing-view check for it.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final TextInputEditText domain;

  @NonNull
  public final TextInputLayout domainLayout;

  @NonNull
  public final TextView headline;

  @NonNull
  public final TextInputEditText ip;

  @NonNull
  public final TextInputLayout ipLayout;

  /**
   * networkTcp and networkUdp are searched for from the root, not from inside this group, so each
   * chip is checked on its own and a missing chip is reported by its own id.
   */
  @NonNull
  public final ChipGroup network;

  @NonNull
  public final Chip networkTcp;

  @NonNull
  public final Chip networkUdp;

  @NonNull
  public final TextView offlineHint;

  @NonNull
  public final TextInputEditText port;

  @NonNull
  public final TextInputLayout portLayout;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final MaterialAutoCompleteTextView protocol;

  @NonNull
  public final TextInputLayout protocolLayout;

  @NonNull
  public final MaterialCardView resultCard;

  @NonNull
  public final TextView scope;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextView skipped;

  /**
   * Exposed as a plain LinearLayout, so any step content must be added to it as child views.
   */
  @NonNull
  public final LinearLayout steps;

  @NonNull
  public final TextView stepsTitle;

  @NonNull
  public final TextView summary;

  @NonNull
  public final MaterialAutoCompleteTextView target;

  @NonNull
  public final TextInputLayout targetLayout;

  @NonNull
  public final Button test;

  /**
   * Private, with one parameter per field in alphabetical id order matching the argument list in
   * bind. Swapping two arguments of the same type, such as two TextInputLayouts, would still
   * compile but would bind the wrong views to those fields.
   */
  private LayoutRouteTesterBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextInputEditText app, @NonNull TextInputLayout appLayout,
      @NonNull CoordinatorLayout coordinator, @NonNull TextInputEditText domain,
      @NonNull TextInputLayout domainLayout, @NonNull TextView headline,
      @NonNull TextInputEditText ip, @NonNull TextInputLayout ipLayout,
      @NonNull ChipGroup network, @NonNull Chip networkTcp, @NonNull Chip networkUdp,
      @NonNull TextView offlineHint, @NonNull TextInputEditText port,
      @NonNull TextInputLayout portLayout, @NonNull LinearProgressIndicator progress,
      @NonNull MaterialAutoCompleteTextView protocol, @NonNull TextInputLayout protocolLayout,
      @NonNull MaterialCardView resultCard, @NonNull TextView scope,
      @NonNull NestedScrollView scroll, @NonNull TextView skipped, @NonNull LinearLayout steps,
      @NonNull TextView stepsTitle, @NonNull TextView summary,
      @NonNull MaterialAutoCompleteTextView target, @NonNull TextInputLayout targetLayout,
      @NonNull Button test) {
    this.rootView = rootView;
    this.app = app;
    this.appLayout = appLayout;
    this.coordinator = coordinator;
    this.domain = domain;
    this.domainLayout = domainLayout;
    this.headline = headline;
    this.ip = ip;
    this.ipLayout = ipLayout;
    this.network = network;
    this.networkTcp = networkTcp;
    this.networkUdp = networkUdp;
    this.offlineHint = offlineHint;
    this.port = port;
    this.portLayout = portLayout;
    this.progress = progress;
    this.protocol = protocol;
    this.protocolLayout = protocolLayout;
    this.resultCard = resultCard;
    this.scope = scope;
    this.scroll = scroll;
    this.skipped = skipped;
    this.steps = steps;
    this.stepsTitle = stepsTitle;
    this.summary = summary;
    this.target = target;
    this.targetLayout = targetLayout;
    this.test = test;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteTesterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since addView is called on it without a check.
   * With false, the parent only supplies layout params for the root.
   */
  @NonNull
  public static LayoutRouteTesterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so that it returns the layout root, not the parent,
    // because the root is the view bind expects.
    View root = inflater.inflate(R.layout.layout_route_tester, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves children in the order below, and the first failed lookup breaks out of the labeled
   * block with id still set to that child's resource id. For example, when ip is present but
   * ip_layout is not, control leaves right after the ip_layout lookup. The exception then names
   * ip_layout, and none of the later views are consulted.
   */
  @NonNull
  public static LayoutRouteTesterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.app;
      TextInputEditText app = ViewBindings.findChildViewById(rootView, id);
      if (app == null) {
        break missingId;
      }

      id = R.id.app_layout;
      TextInputLayout appLayout = ViewBindings.findChildViewById(rootView, id);
      if (appLayout == null) {
        break missingId;
      }

      // This cast runs only after app and app_layout are found. A root that is not a
      // CoordinatorLayout therefore throws ClassCastException here instead of a missing-view
      // error, even if later children are also absent.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.domain;
      TextInputEditText domain = ViewBindings.findChildViewById(rootView, id);
      if (domain == null) {
        break missingId;
      }

      id = R.id.domain_layout;
      TextInputLayout domainLayout = ViewBindings.findChildViewById(rootView, id);
      if (domainLayout == null) {
        break missingId;
      }

      id = R.id.headline;
      TextView headline = ViewBindings.findChildViewById(rootView, id);
      if (headline == null) {
        break missingId;
      }

      id = R.id.ip;
      TextInputEditText ip = ViewBindings.findChildViewById(rootView, id);
      if (ip == null) {
        break missingId;
      }

      id = R.id.ip_layout;
      TextInputLayout ipLayout = ViewBindings.findChildViewById(rootView, id);
      if (ipLayout == null) {
        break missingId;
      }

      id = R.id.network;
      ChipGroup network = ViewBindings.findChildViewById(rootView, id);
      if (network == null) {
        break missingId;
      }

      id = R.id.network_tcp;
      Chip networkTcp = ViewBindings.findChildViewById(rootView, id);
      if (networkTcp == null) {
        break missingId;
      }

      id = R.id.network_udp;
      Chip networkUdp = ViewBindings.findChildViewById(rootView, id);
      if (networkUdp == null) {
        break missingId;
      }

      id = R.id.offline_hint;
      TextView offlineHint = ViewBindings.findChildViewById(rootView, id);
      if (offlineHint == null) {
        break missingId;
      }

      id = R.id.port;
      TextInputEditText port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }

      id = R.id.port_layout;
      TextInputLayout portLayout = ViewBindings.findChildViewById(rootView, id);
      if (portLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.protocol;
      MaterialAutoCompleteTextView protocol = ViewBindings.findChildViewById(rootView, id);
      if (protocol == null) {
        break missingId;
      }

      id = R.id.protocol_layout;
      TextInputLayout protocolLayout = ViewBindings.findChildViewById(rootView, id);
      if (protocolLayout == null) {
        break missingId;
      }

      id = R.id.result_card;
      MaterialCardView resultCard = ViewBindings.findChildViewById(rootView, id);
      if (resultCard == null) {
        break missingId;
      }

      id = R.id.scope;
      TextView scope = ViewBindings.findChildViewById(rootView, id);
      if (scope == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.skipped;
      TextView skipped = ViewBindings.findChildViewById(rootView, id);
      if (skipped == null) {
        break missingId;
      }

      id = R.id.steps;
      LinearLayout steps = ViewBindings.findChildViewById(rootView, id);
      if (steps == null) {
        break missingId;
      }

      id = R.id.steps_title;
      TextView stepsTitle = ViewBindings.findChildViewById(rootView, id);
      if (stepsTitle == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.target;
      MaterialAutoCompleteTextView target = ViewBindings.findChildViewById(rootView, id);
      if (target == null) {
        break missingId;
      }

      id = R.id.target_layout;
      TextInputLayout targetLayout = ViewBindings.findChildViewById(rootView, id);
      if (targetLayout == null) {
        break missingId;
      }

      id = R.id.test;
      Button test = ViewBindings.findChildViewById(rootView, id);
      if (test == null) {
        break missingId;
      }

      // rootView is cast again to fill the typed root field; it is the same object as coordinator,
      // and every argument is non-null at this point.
      return new LayoutRouteTesterBinding((CoordinatorLayout) rootView, app, appLayout,
          coordinator, domain, domainLayout, headline, ip, ipLayout, network, networkTcp,
          networkUdp, offlineHint, port, portLayout, progress, protocol, protocolLayout, resultCard,
          scope, scroll, skipped, steps, stepsTitle, summary, target, targetLayout, test);
    }
    // Only reachable through a break, so id is the failed lookup; getResourceName converts it to a
    // readable package:type/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the layout_about tree under a LinearLayout root to six typed fields: a title card, a
 * nested scroll view, a CoordinatorLayout holder, a license text view, its indicator text view,
 * and a LinearLayout used as the license toggle. bind checks all six views before building the
 * instance, so code that receives a LayoutAboutBinding can use every field without null checks.
 * inflate only creates the views and leaves all lookups to bind.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class LayoutAboutBinding {

	private final LinearLayout rootView;

	public final CoordinatorLayout aboutFragmentHolder;

	public final NestedScrollView aboutScroll;

	public final TextView license;

	public final TextView licenseIndicator;

	public final LinearLayout licenseToggle;

	public final MaterialCardView titleCard;

	private LayoutAboutBinding(@NonNull LinearLayout rootView,
			@NonNull CoordinatorLayout aboutFragmentHolder,
			@NonNull NestedScrollView aboutScroll, @NonNull TextView license,
			@NonNull TextView licenseIndicator, @NonNull LinearLayout licenseToggle,
			@NonNull MaterialCardView titleCard) {
		this.rootView = rootView;
		this.aboutFragmentHolder = aboutFragmentHolder;
		this.aboutScroll = aboutScroll;
		this.license = license;
		this.licenseIndicator = licenseIndicator;
		this.licenseToggle = licenseToggle;
		this.titleCard = titleCard;
	}

	@NonNull public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull public static LayoutAboutBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull public static LayoutAboutBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Because the third argument is false, the root still gets layout params generated from
		// parent when one is given. Attachment is left to the explicit addView that follows.
		View root = inflater.inflate(R.layout.layout_about, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * The search order is fixed here: holder, scroll, license, indicator, toggle, title card. Each
	 * assignment to id comes before its lookup. So if license_indicator is missing, the break
	 * leaves id at R.id.license_indicator and the message reports that name, even if title_card is
	 * missing as well.
	 */
	@NonNull public static LayoutAboutBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.about_fragment_holder;
			CoordinatorLayout aboutFragmentHolder = ViewBindings.findChildViewById(rootView, id);
			if (aboutFragmentHolder == null) {
				break missingId;
			}

			id = R.id.about_scroll;
			NestedScrollView aboutScroll = ViewBindings.findChildViewById(rootView, id);
			if (aboutScroll == null) {
				break missingId;
			}

			id = R.id.license;
			TextView license = ViewBindings.findChildViewById(rootView, id);
			if (license == null) {
				break missingId;
			}

			id = R.id.license_indicator;
			TextView licenseIndicator = ViewBindings.findChildViewById(rootView, id);
			if (licenseIndicator == null) {
				break missingId;
			}

			id = R.id.license_toggle;
			LinearLayout licenseToggle = ViewBindings.findChildViewById(rootView, id);
			if (licenseToggle == null) {
				break missingId;
			}

			id = R.id.title_card;
			MaterialCardView titleCard = ViewBindings.findChildViewById(rootView, id);
			if (titleCard == null) {
				break missingId;
			}

			// The root must be a LinearLayout to match getRoot's return type. Any other root type
			// throws ClassCastException after all six lookups have succeeded.
			return new LayoutAboutBinding((LinearLayout) rootView, aboutFragmentHolder, aboutScroll,
					license, licenseIndicator, licenseToggle, titleCard);
		}
		// getResourceName turns the int id left by the last lookup into a name of the form
		// package:id/entry, which makes the error readable in a stack trace.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}

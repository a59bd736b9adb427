/*
 * Wraps the item_subscription_detail layout: a LinearLayout root with a label text view and a
 * value text view. The two views are exposed as final public fields once bind has found both.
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

import io.nekohasekai.sagernet.R;

public final class ItemSubscriptionDetailBinding {

	private final LinearLayout rootView;

	public final TextView detailLabel;

	public final TextView detailValue;

	private ItemSubscriptionDetailBinding(@NonNull LinearLayout rootView,
			@NonNull TextView detailLabel, @NonNull TextView detailValue) {
		this.rootView = rootView;
		this.detailLabel = detailLabel;
		this.detailValue = detailValue;
	}

	@NonNull public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull public static ItemSubscriptionDetailBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull public static ItemSubscriptionDetailBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.item_subscription_detail, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * Lookups run label first, then value. If both are absent, only the label's id is reported,
	 * because the first break skips the second search.
	 */
	@NonNull public static ItemSubscriptionDetailBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.detail_label;
			TextView detailLabel = ViewBindings.findChildViewById(rootView, id);
			if (detailLabel == null) {
				break missingId;
			}

			id = R.id.detail_value;
			TextView detailValue = ViewBindings.findChildViewById(rootView, id);
			if (detailValue == null) {
				break missingId;
			}

			// The cast assumes the layout root is a LinearLayout. Any other root type throws
			// ClassCastException here instead of the missing-view error.
			return new ItemSubscriptionDetailBinding((LinearLayout) rootView, detailLabel,
					detailValue);
		}
		// This point is reached only through a break. getResourceName turns the numeric id into a
		// readable resource name for the exception message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}

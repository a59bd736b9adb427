/*
 * Holds typed references to the icon and text views of the item_json_problem layout, whose root is
 * a LinearLayout. inflate produces the view tree and hands it to bind. bind finds each view by id
 * in a fixed order and fails at once, naming the first view it could not find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class ItemJsonProblemBinding {

	private final LinearLayout rootView;

	public final ImageView icon;

	public final TextView text;

	private ItemJsonProblemBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
			@NonNull TextView text) {
		this.rootView = rootView;
		this.icon = icon;
		this.text = text;
	}

	@NonNull public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull public static ItemJsonProblemBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull public static ItemJsonProblemBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.item_json_problem, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * id always holds the most recently searched id, so after a break the thrown message names the
	 * view that was not found. For example, if icon is present but text is absent, the message
	 * ends with the resource name of R.id.text.
	 */
	@NonNull public static ItemJsonProblemBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.icon;
			ImageView icon = ViewBindings.findChildViewById(rootView, id);
			if (icon == null) {
				break missingId;
			}

			id = R.id.text;
			TextView text = ViewBindings.findChildViewById(rootView, id);
			if (text == null) {
				break missingId;
			}

			return new ItemJsonProblemBinding((LinearLayout) rootView, icon, text);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}

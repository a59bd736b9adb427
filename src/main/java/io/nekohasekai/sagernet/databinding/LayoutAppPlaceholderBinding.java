/*
 * Binds the layout_app_placeholder tree, a LinearLayout root with a message text view and a
 * settings button. It is used on its own through inflate and also as a nested binding:
 * LayoutAppListBinding calls bind on the view it finds under app_placeholder. So the lookups here
 * also decide whether that outer binding succeeds.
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

import io.nekohasekai.sagernet.R;

public final class LayoutAppPlaceholderBinding {

	private final LinearLayout rootView;

	public final TextView emptyMessage;

	public final MaterialButton openSettings;

	private LayoutAppPlaceholderBinding(@NonNull LinearLayout rootView,
			@NonNull TextView emptyMessage, @NonNull MaterialButton openSettings) {
		this.rootView = rootView;
		this.emptyMessage = emptyMessage;
		this.openSettings = openSettings;
	}

	@NonNull public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull public static LayoutAppPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull public static LayoutAppPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.layout_app_placeholder, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * emptyMessage is searched before openSettings, so when both are missing the exception names
	 * empty_message. When this method is called from an enclosing bind, its exception passes
	 * straight through that caller, and the message still names the inner view.
	 */
	@NonNull public static LayoutAppPlaceholderBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.empty_message;
			TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
			if (emptyMessage == null) {
				break missingId;
			}

			id = R.id.open_settings;
			MaterialButton openSettings = ViewBindings.findChildViewById(rootView, id);
			if (openSettings == null) {
				break missingId;
			}

			// The root must be a LinearLayout. When this binding is nested, that means the view
			// carrying app_placeholder in the outer layout must also be a LinearLayout.
			return new LayoutAppPlaceholderBinding((LinearLayout) rootView, emptyMessage,
					openSettings);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}

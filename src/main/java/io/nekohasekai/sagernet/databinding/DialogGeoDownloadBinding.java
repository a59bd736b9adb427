/*
 * Binds the dialog_geo_download layout, a LinearLayout root holding a progress indicator and a
 * text view, to typed final fields. Both inflate overloads build the view tree and pass its root
 * to bind. bind looks up each required view by id and throws if one is absent, so any instance
 * that exists always has both views set.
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

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class DialogGeoDownloadBinding {

	private final LinearLayout rootView;

	public final LinearProgressIndicator progress;

	public final TextView text;

	private DialogGeoDownloadBinding(@NonNull LinearLayout rootView,
			@NonNull LinearProgressIndicator progress, @NonNull TextView text) {
		this.rootView = rootView;
		this.progress = progress;
		this.text = text;
	}

	@NonNull public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull public static DialogGeoDownloadBinding inflate(@NonNull LayoutInflater inflater) {
		// Inflates with no parent, so the root gets no layout params from a container and is not
		// attached anywhere.
		return inflate(inflater, null, false);
	}

	@NonNull public static DialogGeoDownloadBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Inflation never attaches the root here. Attaching is done by the addView below, which
		// needs a non-null parent whenever attachToParent is true.
		View root = inflater.inflate(R.layout.dialog_geo_download, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull public static DialogGeoDownloadBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.progress;
			LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
			if (progress == null) {
				break missingId;
			}

			id = R.id.text;
			TextView text = ViewBindings.findChildViewById(rootView, id);
			if (text == null) {
				break missingId;
			}

			return new DialogGeoDownloadBinding((LinearLayout) rootView, progress, text);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}

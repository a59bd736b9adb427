/*
 * Binds the layout_appbar tree, whose root is itself an AppBarLayout containing a MaterialToolbar.
 * Because there is only one lookup, bind needs no labeled block and throws directly when it fails.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import io.nekohasekai.sagernet.R;

public final class LayoutAppbarBinding {

	private final AppBarLayout rootView;

	public final AppBarLayout appbar;

	public final MaterialToolbar toolbar;

	private LayoutAppbarBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appbar,
			@NonNull MaterialToolbar toolbar) {
		this.rootView = rootView;
		this.appbar = appbar;
		this.toolbar = toolbar;
	}

	@NonNull public AppBarLayout getRoot() {
		return rootView;
	}

	@NonNull public static LayoutAppbarBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull public static LayoutAppbarBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.layout_appbar, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull public static LayoutAppbarBinding bind(@NonNull View rootView) {
		// The appbar field holds the root itself, so appbar and getRoot() return the same object.
		// The root is cast rather than searched for, because findChildViewById looks only below
		// the root and could not return it.
		AppBarLayout appbar = (AppBarLayout) rootView;

		int id = R.id.toolbar;
		MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
		// A null here means no view under the root has the id toolbar. The message then names
		// R.id.toolbar.
		if (toolbar == null) {
			String missingId = rootView.getResources().getResourceName(id);
			throw new NullPointerException("Missing required view with ID: ".concat(missingId));
		}
		return new LayoutAppbarBinding((AppBarLayout) rootView, appbar, toolbar);
	}
}

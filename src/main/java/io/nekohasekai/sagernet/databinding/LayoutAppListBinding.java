/*
 * Binds the layout_app_list screen under a CoordinatorLayout root. It covers an app bar, a
 * collapsing toolbar layout, a toolbar, a header, a search field and its container, a system-apps
 * chip, a fast-scroll list, a loading view and an included placeholder section. The placeholder is
 * kept as a nested LayoutAppPlaceholderBinding rather than a view, so its own children are reached
 * through that object. bind resolves all ten entries in sequence and either returns a fully
 * populated binding or throws on the first one missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

public final class LayoutAppListBinding {

	private final CoordinatorLayout rootView;

	/**
	 * A typed wrapper over the included placeholder subtree. Its root is the view found under
	 * R.id.app_placeholder.
	 */
	public final LayoutAppPlaceholderBinding appPlaceholder;

	public final AppBarLayout appbar;

	public final CollapsingToolbarLayout collapsing;

	public final LinearLayout header;

	public final FastScrollRecyclerView list;

	public final LinearLayout loading;

	public final TextInputEditText search;

	public final LinearLayout searchLayout;

	public final Chip showSystemApps;

	public final MaterialToolbar toolbar;

	private LayoutAppListBinding(@NonNull CoordinatorLayout rootView,
			@NonNull LayoutAppPlaceholderBinding appPlaceholder, @NonNull AppBarLayout appbar,
			@NonNull CollapsingToolbarLayout collapsing, @NonNull LinearLayout header,
			@NonNull FastScrollRecyclerView list, @NonNull LinearLayout loading,
			@NonNull TextInputEditText search, @NonNull LinearLayout searchLayout,
			@NonNull Chip showSystemApps, @NonNull MaterialToolbar toolbar) {
		this.rootView = rootView;
		this.appPlaceholder = appPlaceholder;
		this.appbar = appbar;
		this.collapsing = collapsing;
		this.header = header;
		this.list = list;
		this.loading = loading;
		this.search = search;
		this.searchLayout = searchLayout;
		this.showSystemApps = showSystemApps;
		this.toolbar = toolbar;
	}

	@NonNull public CoordinatorLayout getRoot() {
		return rootView;
	}

	@NonNull public static LayoutAppListBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull public static LayoutAppListBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.layout_app_list, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull public static LayoutAppListBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.app_placeholder;
			// The placeholder is first found as a plain View, because only the binding built from
			// it is stored, not the view itself.
			View appPlaceholder = ViewBindings.findChildViewById(rootView, id);
			if (appPlaceholder == null) {
				break missingId;
			}
			// The nested layout is bound before the remaining lookups run. If the placeholder
			// lacks empty_message or open_settings, LayoutAppPlaceholderBinding.bind throws with
			// that inner id, and appbar and later views are never checked. That call also requires
			// the placeholder root to be a LinearLayout.
			LayoutAppPlaceholderBinding binding_appPlaceholder = LayoutAppPlaceholderBinding.bind(appPlaceholder);

			id = R.id.appbar;
			AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
			if (appbar == null) {
				break missingId;
			}

			id = R.id.collapsing;
			CollapsingToolbarLayout collapsing = ViewBindings.findChildViewById(rootView, id);
			if (collapsing == null) {
				break missingId;
			}

			id = R.id.header;
			LinearLayout header = ViewBindings.findChildViewById(rootView, id);
			if (header == null) {
				break missingId;
			}

			id = R.id.list;
			// The field type must match the class declared in the layout for this id. A plain
			// RecyclerView under R.id.list would fail the implicit cast.
			FastScrollRecyclerView list = ViewBindings.findChildViewById(rootView, id);
			if (list == null) {
				break missingId;
			}

			id = R.id.loading;
			LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
			if (loading == null) {
				break missingId;
			}

			id = R.id.search;
			TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
			if (search == null) {
				break missingId;
			}

			id = R.id.search_layout;
			LinearLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
			if (searchLayout == null) {
				break missingId;
			}

			id = R.id.show_system_apps;
			Chip showSystemApps = ViewBindings.findChildViewById(rootView, id);
			if (showSystemApps == null) {
				break missingId;
			}

			id = R.id.toolbar;
			MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			// Ten values are passed in the same order as the constructor parameters. The root cast
			// requires a CoordinatorLayout, matching the type that getRoot returns.
			return new LayoutAppListBinding((CoordinatorLayout) rootView, binding_appPlaceholder,
					appbar, collapsing, header, list, loading, search, searchLayout, showSystemApps,
					toolbar);
		}
		// Reached only after a break from one of this method's own lookups. A failure inside the
		// nested placeholder bind has already thrown with the inner id and never gets here.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}

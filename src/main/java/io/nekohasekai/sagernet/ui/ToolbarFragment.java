/*
 * Base fragment that sets up a layout's optional app bar and toolbar. It pads the app bar for the
 * top window inset and gives the toolbar a menu navigation icon that opens MainActivity's drawer.
 * Under the white theme it turns the title and icon black. Subclasses reach the toolbar through
 * getToolbar after calling super.onViewCreated. They can override onKeyDown, which handles nothing
 * by default.
 */
package io.nekohasekai.sagernet.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.databinding.LayoutMainBinding;
import io.nekohasekai.sagernet.ktx.LayoutsKt;
import io.nekohasekai.sagernet.utils.Theme;
import io.nekohasekai.sagernet.widget.WindowInsetsListenersKt;

public class ToolbarFragment extends Fragment {

    /**
     * Null until onViewCreated runs, and it stays null when the layout has no R.id.toolbar view.
     */
    private Toolbar toolbar;

    public final Toolbar getToolbar() {
        return toolbar;
    }

    public final void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public ToolbarFragment() {
        super();
    }

    public ToolbarFragment(int resourceId) {
        super(resourceId);
    }

    /**
     * Returning false reports the key as unhandled. Subclasses override this and return true to
     * consume a key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppBarLayout appbar = view.findViewById(R.id.appbar);
        if (appbar != null) WindowInsetsListenersKt.applyTopInset(appbar);
        // Each toolbar step below is null-checked because layouts without a toolbar are allowed,
        // and in that case they are simply skipped.
        toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) toolbar.setNavigationIcon(R.drawable.ic_navigation_menu);
        if (toolbar != null) toolbar.setNavigationContentDescription(R.string.navigation_open_drawer);
        // The black title and black icon tint keep both visible against a white toolbar
        // background.
        if (Theme.INSTANCE.isWhiteTheme()) {
            if (toolbar != null) {
                toolbar.setTitleTextColor(requireContext().getColor(R.color.black));
                // The icon is read back after setNavigationIcon, so the tint applies to the
                // drawable that was just set.
                Drawable icon = toolbar.getNavigationIcon();
                if (icon != null) icon.setTint(requireContext().getColor(R.color.black));
            }
        }
        if (toolbar != null) toolbar.setNavigationOnClickListener(v -> openNavigationDrawer());
    }

    private final void openNavigationDrawer() {
        // If the host is not MainActivity, or has no binding or drawer, the navigation click does
        // nothing.
        MainActivity mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        if (mainActivity != null) {
            LayoutMainBinding binding = mainActivity.getBinding();
            if (binding != null) {
                DrawerLayout drawerLayout = binding.drawerLayout;
                if (drawerLayout != null) LayoutsKt.openNavigation(drawerLayout);
            }
        }
    }
}

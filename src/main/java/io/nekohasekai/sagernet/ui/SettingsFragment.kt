package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutConfigSettingsBinding

/**
 * The toolbar page that hosts a settings screen in its `settings` container: the global
 * [SettingsPreferenceFragment] as the drawer's Settings page, or a sub-screen named by class with
 * its title and a back arrow (see [screen]).
 */
class SettingsFragment : ToolbarFragment(R.layout.layout_config_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = LayoutConfigSettingsBinding.bind(view)
        val screen = arguments?.getString(ARG_SCREEN)
        if (screen == null) {
            toolbar.setTitle(R.string.settings)
        } else {
            toolbar.title = arguments?.getCharSequence(ARG_TITLE)
            toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24)
            toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        }
        if (savedInstanceState == null) {
            val child = if (screen == null) {
                SettingsPreferenceFragment()
            } else {
                childFragmentManager.fragmentFactory.instantiate(requireContext().classLoader, screen)
            }
            childFragmentManager.beginTransaction().replace(binding.settings.id, child).commit()
        }
    }

    companion object {
        private const val ARG_SCREEN = "screen"
        private const val ARG_TITLE = "title"

        /** The page for the sub-screen fragment [className], titled [title]. */
        @JvmStatic
        fun screen(className: String, title: CharSequence) = SettingsFragment().apply {
            arguments = bundleOf(ARG_SCREEN to className, ARG_TITLE to title)
        }
    }
}

/*
 * Wires the transport section of a profile preference screen: bind registers each transport
 * setting under a prefix, and setup styles numeric and multiline inputs, gives the type menu a
 * default, and shows only the rows that apply to the selected transport type.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.PreferenceFragmentCompat
import moe.landaro.nb4a.proxy.PreferenceBindingManager
import moe.landaro.nb4a.ui.SimpleMenuPreference

object TransportBlock {

    fun bind(binder: PreferenceBindingManager, key: String = "transport") {
        binder.text("$key.type")
        binder.text("$key.host")
        binder.text("$key.path")
        binder.text("$key.method")
        binder.text("$key.headers")
        binder.text("$key.idle_timeout")
        binder.text("$key.ping_timeout")
        binder.int("$key.max_early_data")
        binder.text("$key.early_data_header_name")
        binder.text("$key.service_name")
    }

    fun setup(f: PreferenceFragmentCompat, key: String = "transport") {
        f.numberInput("$key.max_early_data")
        f.multilineInput("$key.headers")
        f.findPreference<SimpleMenuPreference>("$key.type")?.let {
            // An empty or missing type falls back to tcp, which matches none of the visibility
            // conditions below, so every optional row is hidden.
            if (it.value.isNullOrEmpty()) it.value = "tcp"
            keepUnlistedValue(it)
        }
        // Each row's visibility depends on the type alone; for example, grpc shows idle and ping
        // timeouts and the service name while hiding host, path, method, headers and the
        // early-data fields.
        f.onMenu("$key.type") { type ->
            f.setVisible(
                type == "ws" || type == "http" || type == "httpupgrade",
                "$key.host",
                "$key.path",
            )
            f.setVisible(type == "http", "$key.method")
            f.setVisible(type == "ws" || type == "http" || type == "httpupgrade", "$key.headers")
            f.setVisible(type == "http" || type == "grpc", "$key.idle_timeout", "$key.ping_timeout")
            f.setVisible(type == "ws", "$key.max_early_data", "$key.early_data_header_name")
            f.setVisible(type == "grpc", "$key.service_name")
        }
    }
}

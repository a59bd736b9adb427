/*
 * Edits a ShadowTls profile. The init block binds the name, server, port, version, password and
 * TLS keys at construction, and onPreferencesCreated then decorates the inflated
 * shadowtls_preferences screen.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.PreferenceFragmentCompat

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.types.ShadowTls

/**
 * ShadowTLS profile editor: server/port, protocol [version] and password, plus TLS settings.
 * The password field is hidden for version 1.
 */
class ShadowTLSSettingsActivity : BindingSettingsActivity<ShadowTls>() {

    override val preferencesResource = R.xml.shadowtls_preferences

    init {
        pbm.text("name")
        pbm.text("server")
        pbm.int("serverPort")
        pbm.int("version")
        pbm.text("password")
        TlsBlock.bind(pbm)
    }

    override fun onPreferencesCreated(root: PreferenceFragmentCompat) {
        root.portInput("serverPort")
        root.passwordSummary("password")
        // Password visibility follows the version menu's new value: "1" hides it and any other
        // value shows it.
        root.onMenu("version") { newVal ->
            root.setVisible("password", newVal != "1")
        }
        TlsBlock.setup(root, true)
    }

    override fun createEntity() = ShadowTls()
}

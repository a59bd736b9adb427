/*
 * Edits a Shadowsocks profile. Construction binds the profile keys plus the mux sub-section,
 * onPreferencesCreated decorates the inflated screen, and init(bean) fills the profile cache from
 * an existing bean.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.PreferenceFragmentCompat

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.outbound.types.Shadowsocks
import io.nekohasekai.sagernet.ui.json.ProfileJson

class ShadowsocksSettingsActivity : BindingSettingsActivity<Shadowsocks>() {

    override val preferencesResource = R.xml.shadowsocks_preferences

    init {
        pbm.text("name")
        pbm.text("server")
        pbm.int("serverPort")
        pbm.text("method")
        pbm.text("password")
        pbm.text("plugin")
        pbm.text("plugin_opts")
        pbm.bool("uot")
        MuxBlock.bind(pbm)
    }

    override fun onPreferencesCreated(root: PreferenceFragmentCompat) {
        root.portInput("serverPort")
        root.passwordSummary("password")
        MuxBlock.setup(root)
    }

    override fun createEntity() = Shadowsocks()

    /**
     * Copies every bound field into the cache first, so the plugin override below replaces the
     * value just written. The bean's JSON text is stored under serverRawJson.
     */
    override fun init(bean: Shadowsocks) {
        pbm.writeToCacheAll(bean)
        DataStore.profileCacheStore.putString("serverRawJson", ProfileJson.text(bean))
        // Translate legacy plugin name
        if (bean.plugin.trim() == "simple-obfs" || bean.plugin.trim() == "obfs") {
            // Both checks trim first, so a stored " simple-obfs " also becomes "obfs-local".
            DataStore.profileCacheStore.putString("plugin", "obfs-local")
        }
    }
}

/*
 * Settings screen for a Direct outbound that binds a name field and the dial keys and creates a
 * new Direct entity.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.types.Direct

class DirectSettingsActivity : BindingSettingsActivity<Direct>() {
    override val preferencesResource = R.xml.direct_preferences

    init {
        pbm.text("name")

        // run puts DialBlock's extension in scope, so bind uses the default "dial" prefix on pbm.
        DialBlock.run { pbm.bind() }
    }

    override fun createEntity() = Direct()
}

/*
 * Parses pasted profile text into outbounds, passing the xray VLESS preference and build context
 * taken from SettingsMapper.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.import_.ProfileImport

object ProfileTextImport {

    fun parse(rawText: String): List<Outbound> {
        val settings = SettingsMapper
        val result = ProfileImport.parse(
            rawText,
            settings.xrayVlessPreference(),
            settings.buildContext(),
        )
        // Parser messages are only logged as warnings, so callers get just the outbound list.
        result.messages.forEach { Logs.w(it) }
        return result.outbounds
    }

}

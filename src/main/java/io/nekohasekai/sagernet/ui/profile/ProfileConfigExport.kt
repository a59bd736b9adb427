/*
 * Turns a profile into export text and a file name: the main core config as pretty JSON, then each
 * non-blank xray config under a "// name" header.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.bg.proto.CoreConfigs
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.toStringPretty
import org.json.JSONObject

object ProfileConfigExport {

    fun export(entity: ProxyEntity): Pair<String, String> {
        val coreConfig = CoreConfigs.buildMain(entity)
        val configArray = ArrayList<String>()
        // The single xray config goes first, so it becomes "xray 1" when full configs follow.
        coreConfig.xrayConfig?.takeIf { it.isNotBlank() }?.let(configArray::add)
        configArray.addAll(coreConfig.xrayFullConfigs.filter { it.isNotBlank() })

        val configData = StringBuilder().apply {
            append(JSONObject(coreConfig.coreConfig).toStringPretty())
            configArray.forEachIndexed { i, s ->
                val name = if (configArray.size == 1) "xray" else "xray ${i + 1}"
                append("\n\n")
                append("// $name\n")
                append(JSONObject(s).toStringPretty())
            }
        }
        // Extra xray configs make the output a multi-document text file
        val fileName = entity.displayName() + when {
            configArray.isNotEmpty() -> ".txt"
            else -> ".json"
        }
        return configData.toString() to fileName
    }

}

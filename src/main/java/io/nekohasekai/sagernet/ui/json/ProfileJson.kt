package io.nekohasekai.sagernet.ui.json

import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonWriter

/** The JSON text that profile editors show and take: indented, in the profile's own field order. */
object ProfileJson {

    fun text(bean: Outbound): String = text(bean.exportToJson())

    fun text(json: JsonObject): String = JsonWriter.writeIndented(json)
}

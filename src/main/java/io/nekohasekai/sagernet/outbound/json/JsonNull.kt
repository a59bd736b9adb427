package io.nekohasekai.sagernet.outbound.json

/** The JSON null value, as stored in a [JsonObject] or [JsonArray]. */
object JsonNull {
    override fun toString(): String = "null"
}

package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.json.JsonObject

/** A direct connection: no server, only the dial fields. */
class Direct : Outbound("direct") {

    override fun hasServerEndpoint(): Boolean = false

    override fun displayType(): String = "Direct"

    override fun security(): SecurityInfo = SecurityInfo("Direct", "", SecurityLevel.Unknown)

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "direct") return false
        return super.parseFromJson(json)
    }
}

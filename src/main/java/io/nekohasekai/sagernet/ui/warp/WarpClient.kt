package io.nekohasekai.sagernet.ui.warp

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app
import org.json.JSONObject

/**
 * The WARP identity the WARP exit uses: registered through the core service, kept in [DataStore].
 */
object WarpClient {

    /** WireGuard is the tunnel the exit hop builds from the stored identity. */
    private const val TUNNEL_TYPE = "wireguard"

    /** The identity fields of the core's answer, with the settings keys they are stored under. */
    val FIELDS = listOf(
        "private_key" to "warpPrivateKey",
        "peer_public_key" to "warpPeerPublicKey",
        "ipv4" to "warpIpv4",
        "ipv6" to "warpIpv6",
        "endpoint" to "warpEndpoint",
        "reserved" to "warpReserved",
    )

    /** Whether an identity is stored: the exit needs at least its private key and the peer's key. */
    @JvmStatic
    fun isGenerated(): Boolean =
        DataStore.warpPrivateKey.isNotBlank() && DataStore.warpPeerPublicKey.isNotBlank()

    /**
     * Registers a new identity through the core service and returns its values by settings key.
     * Blocks (call it off the main thread); throws [IllegalStateException] with a readable message.
     */
    fun register(): Map<String, String> {
        val answer = CoreServiceClient.call {
            it.warpRegister(TUNNEL_TYPE, "", emptyArray(), false, false, "")
        } ?: throw IllegalStateException(app.getString(R.string.warp_core_unreachable))
        val json = JSONObject(answer)
        json.optString("error").takeIf { it.isNotEmpty() }?.let {
            throw IllegalStateException(app.getString(R.string.warp_register_failed, it))
        }
        return FIELDS.associate { (field, key) -> key to json.optString(field) }
    }
}

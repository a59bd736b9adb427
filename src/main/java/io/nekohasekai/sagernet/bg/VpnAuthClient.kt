package io.nekohasekai.sagernet.bg

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app side of VPN sign-in: the last [VpnAuthState] the service reported (through its
 * callback's `cbVpnAuthUpdate(json)`), and which challenges the user was already shown.
 */
object VpnAuthClient {

    private val mutableState = MutableStateFlow<VpnAuthState?>(null)
    val state: StateFlow<VpnAuthState?> get() = mutableState

    private val prompted = HashSet<String>()

    /** Takes the service's state JSON ([VpnAuthState.toJson]). */
    fun update(json: String?) {
        mutableState.value = VpnAuthState.parse(json)
    }

    @Synchronized
    fun markPrompted(challenge: VpnAuthState.Challenge) {
        prompted.add(challenge.key)
    }

    /** The first live challenge the user has not been shown yet, if any. */
    @Synchronized
    fun unprompted(): VpnAuthState.Challenge? =
        state.value?.challenges?.firstOrNull { !it.expired() && it.key !in prompted }
}

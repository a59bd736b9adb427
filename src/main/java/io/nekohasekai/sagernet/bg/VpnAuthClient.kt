package io.nekohasekai.sagernet.bg

import androidx.core.app.NotificationManagerCompat
import io.nekohasekai.sagernet.ktx.app
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The UI's copy of the VPN sign-in state, as the service last pushed it. */
object VpnAuthClient {

    private val mutableState = MutableStateFlow<VpnAuthState?>(null)
    val state: StateFlow<VpnAuthState?> get() = mutableState

    fun update(json: String?) {
        mutableState.value = VpnAuthState.parse(json)
    }

    /** The sign-in screen shows [challenge] now, so its heads-up notification goes away. */
    fun markPrompted(challenge: VpnAuthState.Challenge) {
        NotificationManagerCompat.from(app).cancel("vpn-auth:" + challenge.tag, 1)
    }
}

/*
 * Switches to the chosen route profile and shows a snackbar whose text depends on whether the
 * switch reported a running state.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.ui.route.RouteQuickSwitch

/**
 * 切换到指定路由配置，并以 Snackbar 提示切换结果。
 */
suspend fun switchProfile(fragment: RouteFragment, profile: RouteProfile) {
    val running = RouteQuickSwitch.switchTo(profile.id)
    fragment.snackbar(RouteQuickSwitch.switchedMessage(fragment, profile.name, running)).show()
}

package io.nekohasekai.sagernet.bg

import io.dravotia.mobile.Instance
import io.dravotia.mobile.PlatformInterface
import moe.landaro.nb4a.NativeInterface

/** The core as the app runs it: the platform side handed to every instance, and the running one. */
object CoreRuntime {

    /** A started core: its instance, the profile it runs and the route rules it was built with. */
    class RunningCore(
        val instance: Instance,
        val profileId: Long,
        val routeRules: RunningRouteRules?,
    )

    val platform: PlatformInterface = NativeInterface()

    @Volatile
    var running: RunningCore? = null
}

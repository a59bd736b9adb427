package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.bg.BaseService

// Snapshot of the service's state, connecting job and proxy.
internal suspend fun BaseService.Interface.settledState() =
    Triple(data.state, data.connectingJob, data.proxy)

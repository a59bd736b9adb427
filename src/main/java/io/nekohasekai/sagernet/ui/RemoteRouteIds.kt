package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.RouteManager

/** 所有已填写远程地址的远程路由 ID。 */
suspend fun remoteRouteIds(): List<Long> =
    RouteManager.all().filter { it.is_remote && it.remote_url.isNotBlank() }.map { it.id }

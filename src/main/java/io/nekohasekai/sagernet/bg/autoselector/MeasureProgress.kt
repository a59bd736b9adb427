package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.bg.BaseService
import kotlinx.coroutines.runBlocking

/**
 * The progress callback of the ranking of [selectorId] under [token]: the count of candidates it
 * reports first starts the measuring state ([AutoSelectorMeasureJob]); the results that follow are
 * the ranking's own.
 */
fun measureProgress(service: BaseService.Interface, name: String, token: Any, selectorId: Long): (Any?) -> Unit = { value ->
    if (value is Int) runBlocking { AutoSelectorMeasureJob(service, name, token, selectorId).run(value) }
}

/*
 * Asks the service to refresh rule sets and reads the update count and error text from its JSON
 * reply.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.ktx.getReadableMessage
import org.json.JSONObject

/** 通过服务更新远程规则集，返回更新数量与错误信息；出现异常时数量为 0。 */
suspend fun runRuleSetUpdate(service: ISagerNetService): Pair<Int, String?> = try {
    val json = JSONObject(service.updateRuleSets())
    // optString returns an empty string, not null, when "error" is absent.
    json.optInt("updated") to json.optString("error")
} catch (e: Exception) {
    0 to e.getReadableMessage()
}

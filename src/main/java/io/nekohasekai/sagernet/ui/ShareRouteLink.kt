/*
 * Builds a share link for a route profile and counts the rules that export to nothing. It also
 * checks whether any exported rule uses conditions that apply only on Android, then hands
 * everything to shareResult on the main thread.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.route.RouteShare
import io.nekohasekai.sagernet.route.RuleType

/**
 * 生成路由分享链接，统计导出后为空的规则数并检查是否含仅 Android 适用的条件，
 * 再回到主线程经 [shareResult] 展示。配置不存在时不做任何提示。
 */
suspend fun shareRouteLink(fragment: RouteFragment, id: Long, qr: Boolean = false) {
    val profile = RouteManager.get(id) ?: return
    // 同一次分享内缓存规则所引用的配置名，避免重复查库
    val nameCache = hashMapOf<Long, String>()
    val ruleName: (Long) -> String = { rid -> nameCache.getOrPut(rid) { RouteManager.profileName(rid) } }

    val link = RouteShare.toShareLink(profile, ruleName)
    // Only rules that would be exported are checked: custom rules and other non-empty rules,
    // excluding the ENDPOINT_PREFERRED_BY type.
    val rules = profile.rules.filter { rule ->
        val type = RuleType.ofId(rule.type)
        type != RuleType.ENDPOINT_PREFERRED_BY && (type == RuleType.CUSTOM || !rule.isEmpty())
    }
    // A rule is counted as dropped when its JSON form comes out empty.
    val dropped = rules.count { rule ->
        rule.toRuleJson(true, null, ruleName).isEmpty()
    }
    // 按应用、网络类型或计费网络匹配的条件仅 Android 适用
    val androidOnly = rules.any { rule ->
        (rule.matchesByApp() || rule.network_type?.any { it.isNotBlank() } == true || rule.network_is_expensive) &&
            rule.toRuleJson(true, null, ruleName).isNotEmpty()
    }

    // shareResult touches views and the clipboard, so it runs on the main dispatcher.
    onMainDispatcher {
        shareResult(fragment, dropped, androidOnly, qr, link, profile)
    }
}

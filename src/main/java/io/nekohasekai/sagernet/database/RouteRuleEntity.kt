package io.nekohasekai.sagernet.database

import androidx.room.Entity

/**
 * One rule of a route profile, stored as `route_rules` row [ruleOrder] of profile [routeProfileId].
 * List-valued conditions are JSON arrays (`*Json`).
 */
@Entity(tableName = "route_rules", primaryKeys = ["route_profile_id", "rule_order"])
data class RouteRuleEntity(
    var routeProfileId: Long = 0L,
    var ruleOrder: Int = 0,
    var name: String = "",
    var type: Int = 0,
    var ipVersion: String = "",
    var network: String = "",
    var protocol: String = "",
    var inboundJson: String = "[]",
    var domainJson: String = "[]",
    var domainSuffixJson: String = "[]",
    var domainKeywordJson: String = "[]",
    var domainRegexJson: String = "[]",
    var sourceIpCidrJson: String = "[]",
    var sourceIpIsPrivate: Boolean = false,
    var ipCidrJson: String = "[]",
    var ipIsPrivate: Boolean = false,
    var sourcePortJson: String = "[]",
    var sourcePortRangeJson: String = "[]",
    var portJson: String = "[]",
    var portRangeJson: String = "[]",
    var processNameJson: String = "[]",
    var processPathJson: String = "[]",
    var processPathRegexJson: String = "[]",
    var packageNameJson: String = "[]",
    var ruleSetJson: String = "[]",
    var invert: Boolean = false,
    var outboundId: Long = -2L,
    var action: String = "route",
    var rejectMethod: String = "",
    var noDrop: Boolean = false,
    var overrideAddress: String = "",
    var overridePort: String = "",
    var sniffersJson: String = "[]",
    var sniffOverrideDest: Boolean = false,
    var strategy: String = "",
    var wifiSsidJson: String = "[]",
    var wifiBssidJson: String = "[]",
    var tlsSpoof: String = "",
    var tlsSpoofMethod: String = "",
    var networkTypeJson: String = "[]",
    var networkIsExpensive: Boolean = false,
    var packageNameRegexJson: String = "[]",
    var tlsFragment: Boolean = false,
    var tlsFragmentFallbackDelay: String = "",
    var tlsRecordFragment: Boolean = false,
    var disabled: Boolean = false,
)

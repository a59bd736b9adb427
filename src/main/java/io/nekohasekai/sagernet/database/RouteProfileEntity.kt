package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A route profile as stored in `route_profiles`; its rules are [RouteRuleEntity] rows. */
@Entity(tableName = "route_profiles")
data class RouteProfileEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var name: String = "",
    var defaultOutboundId: Long = -1L,
    var isRemote: Boolean = false,
    var remoteUrl: String = "",
    var autoUpdate: Boolean = false,
    var remoteLastUpdate: Long = 0L,
    var isRaw: Boolean = false,
    var rawRoute: String = "",
    var preventModifications: Boolean = false,
    var endpointProfileIds: String = "[]",
    var innerHopEndpointIds: String = "[]",
    var dnsJson: String = "",
    var customDns: Boolean = false,
    var sourceGid: Long = -1L,
    var remoteRules: String? = null,
    var displayOrder: Long = 0L,
)

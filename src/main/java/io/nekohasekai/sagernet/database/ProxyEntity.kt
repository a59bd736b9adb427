package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One profile (a proxy node) of a group; the protocol settings are kept as [outboundJson]. */
@Entity(tableName = "profiles")
data class ProxyEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var type: String = "",
    var name: String? = null,
    var groupId: Long = 0L,
    var userOrder: Long = 0L,
    var latency: Int = 0,
    var latencyAt: Long = 0L,
    var dlSpeed: String? = null,
    var ulSpeed: String? = null,
    var testCountry: String? = null,
    var ipOut: String? = null,
    var outboundJson: String = "{}",
    var rx: Long = 0L,
    var tx: Long = 0L,
    var testError: String? = null,
    var serviceChecks: String = "",
    var endpointJson: String = "{}",
) {

    @androidx.room.Dao
    interface Dao {
        fun reset()
        fun addProxy(proxy: ProxyEntity): Long
        fun updateProxy(proxy: ProxyEntity): Int
        fun updateProxy(proxy: List<ProxyEntity>): Int
        fun insert(proxies: List<ProxyEntity>): List<Long>
        fun clearGroupLatency(groupId: Long): Int
        fun clearGroupSpeed(groupId: Long): Int
        fun clearGroupServiceChecks(groupId: Long): Int
        fun clearGroupExitIp(groupId: Long): Int
        fun clearGroupTestResults(groupId: Long): Int
        fun clearTestResults(ids: List<Long>): Int
        fun deleteByIds(ids: List<Long>): Int
        fun deleteById(id: Long): Int
        fun setGroup(id: Long, groupId: Long, userOrder: Long)
        fun getById(id: Long): ProxyEntity?
        fun getEntities(ids: List<Long>): List<ProxyEntity>
        fun existingIds(ids: List<Long>): List<Long>

        /** Rows without type, outbound and names: for sorting and grouping only, never to update. */
        fun getWithoutData(ids: List<Long>): List<ProxyEntity>
        fun isDense(groupId: Long): Boolean
        fun setUserOrder(id: Long, userOrder: Long)
        fun groupsOf(ids: List<Long>): List<Long>
        fun closeGap(groupId: Long, userOrder: Long)
        fun countByGroup(groupId: Long): Long
        fun getUnnamed(): List<ProxyEntity>
        fun getNamesByGroup(groupId: Long): List<ProfileName>
        fun getPositionsByGroup(groupId: Long): List<ProfilePosition>
        fun getAll(): List<ProxyEntity>
        fun nextOrder(groupId: Long): Long
        fun getIdsByGroup(groupId: Long): List<Long>
        fun getByGroup(groupId: Long): List<ProxyEntity>
        fun getWithoutDataByGroup(groupId: Long): List<ProxyEntity>
        fun orderInGroup(id: Long, groupId: Long): Long?
        fun resetTraffic(ids: LongArray): Int
        fun idsOutsideGroup(ids: List<Long>, groupId: Long): List<Long>
        fun idByName(name: String): Long?
        fun addTraffic(id: Long, rx: Long, tx: Long): Int
        fun updateTestResult(
            id: Long, latency: Int, latencyAt: Long, dlSpeed: String?, ulSpeed: String?,
            testCountry: String?, ipOut: String?, testError: String?,
        ): Int
        fun updateServiceChecks(id: Long, serviceChecks: String): Int
        fun updateEndpointJson(id: Long, endpointJson: String): Int
        fun updateTraffic(id: Long, rx: Long, tx: Long): Int
        fun updateLatency(id: Long, latency: Int, latencyAt: Long, testError: String?): Int
        fun updateOutbound(id: Long, type: String, name: String?, outboundJson: String): Int
    }
}

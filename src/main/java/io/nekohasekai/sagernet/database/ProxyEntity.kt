package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.OutboundFactory
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import java.io.Serializable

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
) : ProfileManager.ProfileResult, Serializable {

    /** The parsed [outboundJson], kept with the text it was parsed from. */
    @Ignore
    @Transient
    private var parsed: Pair<String, Outbound>? = null

    /** The protocol model; a profile whose settings don't parse gives a model marked invalid. */
    val outbound: Outbound
        get() {
            parsed?.let { if (it.first == outboundJson) return it.second }
            val model = OutboundFactory.newByType(type)
            val json = JsonInput.parseObjectOrNull(outboundJson)
            if (json == null || !model.parseFromJson(json)) model.invalid = true
            parsed = outboundJson to model
            return model
        }

    /** Stores [outbound] as this profile's settings (type, name and JSON). */
    fun putOutbound(outbound: Outbound): ProxyEntity {
        type = outbound.type
        name = outbound.name
        outboundJson = outbound.exportToJson().toCompact()
        parsed = outboundJson to outbound
        return this
    }

    val isChain: Boolean get() = type == "chain"

    fun displayName(): String = name?.takeIf { it.isNotBlank() } ?: outbound.displayName()
    fun displayType(): String = outbound.displayType()
    fun displayAddress(): String = outbound.displayAddress()

    /** The protocol's own share link; "" when it has none. */
    fun exportLink(): String = outbound.exportToLink()

    /** A link that carries the whole settings as JSON, for any protocol. */
    fun exportJsonLink(): String {
        val json = outbound.exportToJson()
        json["type"] = type
        return JSON_LINK + Base64Strict.encode(json.toCompact(), true, false)
    }

    fun hasTestResults(): Boolean = latency != 0 || dlSpeed != null || ulSpeed != null ||
        testCountry != null || ipOut != null || testError != null || serviceChecks.isNotEmpty()

    fun clearTestResults() {
        latency = 0
        latencyAt = 0L
        dlSpeed = null
        ulSpeed = null
        testCountry = null
        ipOut = null
        testError = null
        serviceChecks = ""
    }

    /** The colour of the latency text: by speed, red for a failure, 0 when untested. */
    fun latencyColor(): Int = when {
        latency > 0 -> latencyColor(latency)
        latency < 0 -> COLOR_BAD
        else -> 0
    }

    /** What a search matches against: name, type and address, lowercased. */
    fun searchText(): String =
        listOf(displayName(), displayType(), displayAddress(), testCountry.orEmpty())
            .joinToString("\n").lowercase()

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

    companion object {
        const val JSON_LINK = "throne://profile/"
        private const val COLOR_GOOD = 0xFF4CAF50.toInt()
        private const val COLOR_FAIR = 0xFFFF9800.toInt()
        private const val COLOR_BAD = 0xFFF44336.toInt()

        /** Green up to 100 ms, orange up to 300 ms, red above. */
        @JvmStatic
        fun latencyColor(ms: Int): Int = when {
            ms <= 100 -> COLOR_GOOD
            ms <= 300 -> COLOR_FAIR
            else -> COLOR_BAD
        }

        /** The flag emoji of a two-letter country code; other text comes back as it is. */
        @JvmStatic
        fun countryFlag(code: String): String {
            val upper = code.trim().uppercase()
            if (upper.length != 2 || !upper.all { it in 'A'..'Z' }) return code
            return upper.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
        }

        /** Whether a test error says the test was stopped rather than failed. */
        @JvmStatic
        fun isTestAborted(error: String): Boolean =
            error.contains("test aborted") || error.contains("context canceled")
    }
}

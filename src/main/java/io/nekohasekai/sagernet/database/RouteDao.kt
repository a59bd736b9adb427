/*
 * Lists the database calls on route profiles and their rules; RouteManager reads profiles through
 * getProfile, allProfiles and rulesOf, and writes them through updateProfile or insertProfile.
 */
package io.nekohasekai.sagernet.database

/** Route profiles and their rules. */
@androidx.room.Dao
interface RouteDao {
    /**
     * RouteManager.save calls this before insertRules, so a saved profile's stored rules are
     * replaced rather than added to.
     */
    fun deleteRules(routeProfileId: Long)
    fun insertRules(rules: List<RouteRuleEntity>)
    fun ownedBy(sourceGid: Long): List<Long>
    fun allIds(): List<Long>
    fun allProfiles(): List<RouteProfileEntity>
    fun allRules(): List<RouteRuleEntity>
    fun count(): Long
    fun customDnsJson(id: Long): String?
    fun deleteProfile(id: Long): Int
    fun displayOrderOf(id: Long): Long?
    fun getProfile(id: Long): RouteProfileEntity?
    fun isUsable(id: Long): Boolean
    fun insertProfile(profile: RouteProfileEntity): Long
    fun nextDisplayOrder(): Long
    fun referencedOutboundIds(): List<Long>
    fun replaceDefaultOutbound(from: Long, to: Long): Int
    fun replaceRuleOutbound(from: Long, to: Long): Int
    fun reset()
    fun rulesOf(routeProfileId: Long): List<RouteRuleEntity>
    fun setDisplayOrder(id: Long, displayOrder: Long): Int
    fun sourceGroups(ids: List<Long>): List<Long>
    fun updateProfile(profile: RouteProfileEntity): Int
}

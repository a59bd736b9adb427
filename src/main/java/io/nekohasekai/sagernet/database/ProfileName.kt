package io.nekohasekai.sagernet.database

/** A profile's id, group, type and stored name, read without its settings. */
data class ProfileName(val id: Long, val groupId: Long, val type: String, val name: String?)

/** A profile's id and its place in the group. */
data class ProfilePosition(val id: Long, val userOrder: Long)

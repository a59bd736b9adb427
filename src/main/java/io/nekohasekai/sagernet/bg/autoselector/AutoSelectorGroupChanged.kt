package io.nekohasekai.sagernet.bg.autoselector

/** The checks a group change runs over a selector's pool and live members. */
object AutoSelectorGroupChanged {

    /** True when pool member [id] is gone (not among the [found] profiles). */
    fun isPoolMemberGone(found: Set<Long>, id: Long): Boolean = id !in found

    /** True when live member [id] is gone (not among the [found] profiles). */
    fun isLiveMemberGone(found: Set<Long>, id: Long): Boolean = id !in found
}

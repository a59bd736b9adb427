package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpListsRepo

/**
 * IP list choices from the last load, kept in memory only.
 */
object IpListChoices {
    /**
     * Volatile makes a list assigned by load on one thread visible to cached on another.
     */
    @Volatile
    private var last: List<IpListChoice>? = null

    /**
     * This is null until the first load succeeds.
     */
    fun cached(): List<IpListChoice>? = last

    /** Reads all IP lists and remembers them as choices. */
    fun load(): List<IpListChoice> =
        IpListsRepo.getAllIpLists().map { IpListChoice(it.id, it.name) }.also { last = it }
}

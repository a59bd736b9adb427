package io.nekohasekai.sagernet.ui.iplist

/** One IP list offered in a list picker. */
data class IpListChoice(val id: Long, val name: String)

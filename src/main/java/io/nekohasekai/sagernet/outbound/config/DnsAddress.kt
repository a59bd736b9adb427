package io.nekohasekai.sagernet.outbound.config

/**
 * Identity of a DNS server address: its [type], [server], [port], [path] and
 * [iface]. Port 0 is the default.
 */
public class DnsAddress(
  @JvmField public val type: String,
  @JvmField public val server: String = "",
  @JvmField public val port: Int = 0,
  @JvmField public val path: String = "",
  @JvmField public val iface: String = ""
)

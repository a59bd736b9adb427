package io.nekohasekai.sagernet.outbound.config

/**
 * A planned selector member: the [member] itself, its hop run ([hopIds]), its
 * [bridges], and the [origin] engine intent of its producer.
 */
public class PlannedMember(
  public val member: SelectorMember,
  public val hopIds: List<Long>,
  public val bridges: MemberBridges,
  public val origin: HopOrigin
)

package io.nekohasekai.sagernet.outbound.config

import io.nekohasekai.sagernet.outbound.Outbound

/**
 * A [ProfileProvider] that serves the [overrides] ahead of the [generator]'s own
 * profiles, delegating everything else to them.
 */
public class OverridingProfileProvider(
  private val overrides: HashMap<Long, Outbound>,
  private val generator: ConfigGenerator
) : ProfileProvider {
  /**
   * An entry in overrides shadows the generator's profile with the same id.
   */
  override fun get(id: Long): Outbound = overrides[id] ?: generator.profiles.get(id)

  /**
   * Group lookup ignores overrides, so an overridden id keeps the generator's group.
   */
  override fun groupOf(id: Long): ProfileGroup = generator.profiles.groupOf(id)
}

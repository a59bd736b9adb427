/*
 * Check that maps the ids of rejected hops to reason strings for a given BuildContext.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.BuildContext;

import java.util.List;
import java.util.Map;

import kotlin.Pair;

public interface MemberCheck {
    Map<Long, String> rejected(List<? extends Pair> hops, BuildContext ctx);
}

package io.nekohasekai.sagernet.route

import io.nekohasekai.sagernet.database.SagerDatabase

/** What a rule is checked against: the rule-set [catalog] (null: not checked) and the stored profile ids. */
class RuleEnv(val catalog: RuleSetCatalog?, val profiles: Set<Long>) {

    companion object {
        /** The ids of every stored proxy profile. */
        @JvmStatic
        fun storedProfiles(): Set<Long> =
            SagerDatabase.groupDao.allIds().flatMap { SagerDatabase.proxyDao.getIdsByGroup(it) }.toSet()
    }
}

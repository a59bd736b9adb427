/*
 * Puts several one-argument conversions behind a single Function1 type and chooses which one runs
 * from the classId given at construction.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListParse

class ResolverScanMapper(private val classId: Int) :
    Function1<Any, Any> {
    /**
     * The value is cast to the type the chosen branch expects, so a value of another type throws
     * ClassCastException.
     */
    override fun invoke(value: Any): Any {
        // Branch 2 takes an ICoreService and every other branch takes an IpListEntry, and any
        // classId outside 0 to 5 uses companionLambda6.
        return when (classId) {
            0 -> ResolverScanActivity.mapLambda0(value as IpListEntry)
            1 -> IpListParse.formatEntry(value as IpListEntry)
            2 -> ScanClient.activeRunsOf(value as ICoreService)
            3 -> ResolverScanActivity.Companion.companionLambda3(value as IpListEntry)
            4 -> ResolverScanActivity.Companion.companionLambda4(value as IpListEntry)
            5 -> ResolverScanActivity.Companion.companionLambda5(value as IpListEntry)
            else -> ResolverScanActivity.Companion.companionLambda6(value as IpListEntry)
        }
    }
}

package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.aidl.ICoreService

/** Core-service call bodies that capture a single id, selected by [classId]. */
internal class ScanClientLambda0(private val f0: Long,private val classId:Int):Function1<ICoreService, Any?> {
  /**
   * Any classId other than 0 to 3 falls through to lambda4.
   */
  override fun invoke(p1: ICoreService): Any { return when(classId) {
    0 -> ScanClient.lambda0(f0,p1)
    1 -> p1.ensureScanResultList(f0)
    2 -> ScanClientState2.lambda0(f0,p1)
    3 -> ScanClient.lambda3(f0,p1)
     else -> ScanClient.lambda4(f0,p1)
    } }
}

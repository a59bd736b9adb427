/*
 * Packs three captured values and a selector into one core-service callback, whose invoke casts
 * those values to the types the chosen ScanClient body takes.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.database.ProxyEntity

import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Core-service call bodies that capture three values, selected by [classId]. */
internal class ScanClientLambda3(private val f0: Any,private val f1: Serializable,private val f2: Any,private val classId:Int):Function1<ICoreService, Any?> {
  /**
   * A classId of 0 selects lambda5 and any other value selects lambda6, so the captured values
   * must match the types that id expects or the casts throw.
   */
  override fun invoke(p1: ICoreService): Any { return when(classId) {
    0 -> ScanClient.lambda5(f0 as ProxyEntity,f1 as String,f2 as String,p1)
     else -> ScanClient.lambda6(f0 as AtomicReference<*>,f1 as AtomicBoolean,f2 as ScanClientListenCallback,p1)
    } }
}

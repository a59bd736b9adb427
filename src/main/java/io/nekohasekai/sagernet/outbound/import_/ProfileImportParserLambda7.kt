/*
 * When invoked, passes field0, field1 and field2 to one of two ProfileImport.Parser functions.
 * classId 0 selects the first, and any other value selects the second.
 */
package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.types.WireGuard
import java.io.Serializable
import kotlin.jvm.internal.Ref

class ProfileImportParserLambda7(
    val field0: Boolean,
    val field1: Any?,
    val field2: Serializable?,
    val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        // Here field1 must be a WireGuard and field2 a String. Otherwise both must be
        // Ref.ObjectRef.
        0 -> ProfileImport.Parser.r8LambdaeNRK1LccrDCZEWYVH1PQgtO9V2U(field0, field1 as WireGuard, field2 as String)
        else -> ProfileImport.Parser.r8LambdaFnnMH7VcN9JvOF1PH_oywcYyxyA(field0, field1 as Ref.ObjectRef<*>, field2 as Ref.ObjectRef<*>)
    }
}

/*
 * When invoked, hands field0 to one of three ProfileImport.Parser functions chosen by classId,
 * casting it to that function's type.
 */
package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.types.OpenVpn
import kotlin.jvm.internal.Ref

class ProfileImportParserLambda5(
    val classId: Int,
    val field0: Any?,
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        // field0 must be an OpenVpn for 0, a Ref.ObjectRef for 1 and a JsonObject otherwise. A
        // mismatch throws.
        0 -> ProfileImport.Parser.r8LambdapYrJisF5dRMux21fkCSNNaBhrzg(field0 as OpenVpn)
        1 -> ProfileImport.Parser.r8LambdaRtGVwuZ6qKkcRWg3diqPe65k52c(field0 as Ref.ObjectRef<*>)
        else -> ProfileImport.Parser.r8Lambda5N5X7w5PmzdJFdtDMK3K72CaxTo(field0 as JsonObject)
    }
}

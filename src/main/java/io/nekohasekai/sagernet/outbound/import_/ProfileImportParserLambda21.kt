/*
 * When invoked, calls one of three ProfileImport.Parser functions, chosen by classId, with field1
 * and field0.
 */
package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.types.OpenConnect

class ProfileImportParserLambda21(
    val field0: String,
    val field1: Outbound,
    val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        // classId 0 and 1 require field1 to be an OpenConnect, or the cast throws. Other values
        // pass field1 without a cast.
        0 -> ProfileImport.Parser.r8Lambda2JG_05i0KyUnfTMW2mOm_eyI_cA(field1 as OpenConnect, field0)
        1 -> ProfileImport.Parser.r8LambdaMjaRmYIIUD7nb6D0B_6vOW32bVc(field1 as OpenConnect, field0)
        else -> ProfileImport.Parser.r8LambdaIddhnpFsDyFNH_N9r9IEN_dl16g(field0, field1)
    }
}

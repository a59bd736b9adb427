/*
 * A deferred call that, when invoked, passes field0 and field1 to one of three
 * ProfileImport.Parser functions chosen by classId. Any classId other than 0 or 1 selects the
 * third.
 */
package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.json.JsonObject
import kotlin.jvm.internal.Ref

class ProfileImportParserLambda1(
    val field1: Int,
    val classId: Int,
    val field0: Any?,
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        // For classId 0 and 1, field0 must be a JsonObject, or the cast throws.
        0 -> ProfileImport.Parser.r8Lambdax6VLRx2L839GhFsBIjkaw6gmTkU(field0 as JsonObject, field1)
        1 -> ProfileImport.Parser.r8Lambdat1dzZh56sKEnW5nBeAqqEWH8aPI(field0 as JsonObject, field1)
        else -> ProfileImport.Parser.r8LambdayfF70BR0DOi2eP_JPvBmXK_6Dmg(field0 as Ref.ObjectRef<*>, field1)
    }
}

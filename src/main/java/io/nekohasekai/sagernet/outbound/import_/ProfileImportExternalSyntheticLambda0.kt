/*
 * Wraps one captured value as a one-argument function: invoke casts the argument to String and
 * runs the ProfileImport lambda chosen by classId.
 */
package io.nekohasekai.sagernet.outbound.import_

import java.io.Serializable

import kotlin.jvm.internal.Ref

/** Predicate over a string; [classId] selects which import lambda is run. */
class ProfileImportExternalSyntheticLambda0(
    val classId: Int,
    val captured: Serializable,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (classId) {
            0 -> ProfileImport.lambda0(captured as Ref.ObjectRef<*>, value as String)
            // Any classId other than 0 or 1 runs lambda2.
            1 -> ProfileImport.Parser.lambda1(captured as Ref.BooleanRef, value as String)
            else -> ProfileImport.Parser.lambda2(captured as Ref.BooleanRef, value as String)
        }
    }
}

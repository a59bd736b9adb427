package io.nekohasekai.sagernet.outbound.import_

import java.io.Serializable

import kotlin.jvm.internal.Ref

/** Deferred parser call on a captured value and an index; [classId] selects which lambda is run. */
class ProfileImportParserExternalSyntheticLambda7(
    val captured: Serializable,
    val index: Int,
    val classId: Int,
) : () -> Any? {
    /**
     * The branches take arguments in different orders. lambda15 takes index first and requires
     * captured to be a String.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> ProfileImport.Parser.lambda14(captured as Ref.ObjectRef<*>, index)
            else -> ProfileImport.Parser.lambda15(index, captured as String)
        }
    }
}

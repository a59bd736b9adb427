package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.types.WireGuard

import java.io.Serializable

import kotlin.jvm.internal.Ref

/** Deferred parser call on a flag and two captured values; [classId] selects which lambda is run. */
class ProfileImportParserExternalSyntheticLambda8(
    val flag: Boolean,
    val target: Any,
    val captured: Serializable,
    val classId: Int,
) : () -> Any? {
    /**
     * Id 0 needs target as WireGuard and captured as String. Any other id needs both as
     * Ref.ObjectRef.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> ProfileImport.Parser.lambda16(flag, target as WireGuard, captured as String)
            else -> ProfileImport.Parser.lambda17(flag, target as Ref.ObjectRef<*>, captured as Ref.ObjectRef<*>)
        }
    }
}

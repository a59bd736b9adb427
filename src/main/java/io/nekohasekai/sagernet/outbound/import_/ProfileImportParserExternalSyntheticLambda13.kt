package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.types.OpenVpn

import kotlin.jvm.internal.Ref

/** Deferred parser call on one captured value; [classId] selects which lambda is run. */
class ProfileImportParserExternalSyntheticLambda13(
    val classId: Int,
    val captured: Any,
) : () -> Any? {
    /**
     * captured must match classId: OpenVpn for 0, Ref.ObjectRef for 1, JsonObject otherwise. A
     * mismatch throws ClassCastException.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> ProfileImport.Parser.lambda8(captured as OpenVpn)
            1 -> ProfileImport.Parser.lambda9(captured as Ref.ObjectRef<*>)
            else -> ProfileImport.Parser.lambda10(captured as JsonObject)
        }
    }
}

package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.types.OpenConnect

/** Deferred parser call on a string and an outbound; [classId] selects which lambda is run. */
class ProfileImportParserExternalSyntheticLambda5(
    val text: String,
    val outbound: Outbound,
    val classId: Int,
) : () -> Any? {
    /**
     * Ids 0 and 1 require outbound to be OpenConnect or throw ClassCastException. Other ids pass
     * outbound uncast, after text.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> ProfileImport.Parser.lambda11(outbound as OpenConnect, text)
            1 -> ProfileImport.Parser.lambda12(outbound as OpenConnect, text)
            else -> ProfileImport.Parser.lambda13(text, outbound)
        }
    }
}

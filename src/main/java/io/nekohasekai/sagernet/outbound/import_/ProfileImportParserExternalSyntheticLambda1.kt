package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.json.JsonObject

/** Deferred parser call on a JSON object; [classId] selects which lambda is run. */
class ProfileImportParserExternalSyntheticLambda1(
    val json: JsonObject,
    val index: Int,
    val classId: Int,
) : () -> Any? {
    /**
     * Any classId other than 0 runs lambda4; both branches receive the same json and index.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> ProfileImport.Parser.lambda3(json, index)
            else -> ProfileImport.Parser.lambda4(json, index)
        }
    }
}

package io.nekohasekai.sagernet.outbound.import_

/** Deferred parser call on a string; [classId] selects which lambda is run. */
class ProfileImportParserExternalSyntheticLambda10(
    val text: String,
    val classId: Int,
) : () -> Any? {
    /**
     * Any classId other than 0 or 1 runs lambda7, so no selector value is rejected.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> ProfileImport.Parser.lambda5(text)
            1 -> ProfileImport.Parser.lambda6(text)
            else -> ProfileImport.Parser.lambda7(text)
        }
    }
}

/*
 * When invoked, passes field1 and then field0 to a ProfileImport.Parser function. classId 0 picks
 * the first function, and any other value picks the second.
 */
package io.nekohasekai.sagernet.outbound.import_

class ProfileImportParserLambda14(
    val field0: String,
    val field1: Int,
    val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        0 -> ProfileImport.Parser.r8Lambda69U_0y_BeSdjBBmZ_Mh1pdM5dCA(field1, field0)
        else -> ProfileImport.Parser.r8LambdaFw_hRtsfJP9PNmVe_5474lwF_LE(field1, field0)
    }
}

/*
 * When invoked, passes field0 to one of three ProfileImport.Parser functions. classId 0 and 1
 * select the first two, and any other value selects the third.
 */
package io.nekohasekai.sagernet.outbound.import_

class ProfileImportParserLambda9(
    val field0: String,
    val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        0 -> ProfileImport.Parser.r8LambdasTtC_jxc5W_9Oae6XgpMhd0hjbY(field0)
        1 -> ProfileImport.Parser.r8Lambdaoq3Om9yV94nZPihBXMUVL73c_yQ(field0)
        else -> ProfileImport.Parser.r8LambdarL8pQD23WJqOSdgsNnvDH87Dq9c(field0)
    }
}

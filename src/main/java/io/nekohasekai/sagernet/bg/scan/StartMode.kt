/*
 * Maps integer codes to start modes; each constant carries the numeric code `of` matches.
 */
package io.nekohasekai.sagernet.bg.scan

enum class StartMode(@JvmField val code: Int) {
    Resume(0),

    FromInitial(1),

    RescanResults(2);

    companion object {
        // 未知のコードは Resume
        @JvmStatic
        fun of(code: Int): StartMode = entries.firstOrNull { it.code == code } ?: Resume
    }
}

package moe.landaro.nb4a

import android.content.Context
import android.graphics.Color

/** Display helpers for protocol names and core error text on the profile list. */
object Protocols {

    // Distinct hues, dark enough to read on a light card and light enough on a dark one.
    private val palette = intArrayOf(
        Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xE5, 0x39, 0x35),
        Color.rgb(0x8E, 0x24, 0xAA), Color.rgb(0xF5, 0x7C, 0x00), Color.rgb(0x00, 0x89, 0x7B),
        Color.rgb(0x6D, 0x4C, 0x41), Color.rgb(0xD8, 0x1B, 0x60), Color.rgb(0x39, 0x49, 0xAB),
    )

    /** One colour per protocol type, the same every time for a type. */
    fun getProtocolColor(context: Context, type: String): Int =
        palette[Math.floorMod(type.lowercase().hashCode(), palette.size)]

    /** The first non-blank line of an error, trimmed. */
    fun genFriendlyMsg(msg: String): String =
        msg.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: msg
}

/*
 * Assembles a shareable text log in the app cache: two header lines with app and device versions,
 * at most the last 4 MiB of the core log, then a dump of this process's logcat. The text is built
 * in memory, optionally masked by regex, and written once to a new file named from the local time.
 */
package moe.landaro.nb4a.utils

import android.content.Context
import android.os.Build
import io.nekohasekai.sagernet.BuildConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds a plain-text log for sharing: a short header, the core log and this process's logcat.
 * With [build]'s redact set, IP addresses are masked; with redactDomains also, host names are.
 */
object LogExport {

    private const val MAX_BYTES = 4 * 1024 * 1024

    /**
     * IPv4 is masked first, and its x.x.x.x mask is not caught later by DOMAIN, whose last label
     * needs at least two letters.
     */
    private val IPV4 = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
    /**
     * Only full eight-group or '::'-compressed forms match, so logcat times such as 12:34:56 are
     * left alone.
     */
    private val IPV6 = Regex("(?<![\\w:])(?:(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}|(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,6})?::(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,6})?)(?![\\w:])")
    private val DOMAIN = Regex("\\b(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}\\b")

    fun fileName(): String =
        "log_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".txt"

    fun build(context: Context, redact: Boolean, redactDomains: Boolean): File {
        val dir = File(context.cacheDir, "log").apply { mkdirs() }
        val file = File(dir, fileName())
        val text = StringBuilder()
        text.append("version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
        text.append("android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}\n\n")
        text.append("=== core ===\n")
        text.append(tail(CoreLog.file))
        text.append("\n=== logcat ===\n")
        text.append(logcat())
        var out = text.toString()
        if (redact) {
            out = out.replace(IPV4, "x.x.x.x").replace(IPV6, "x:x::x")
            if (redactDomains) out = out.replace(DOMAIN, "x.x")
        }
        file.writeText(out)
        return file
    }

    private fun tail(file: File): String {
        if (!file.isFile) return ""
        val bytes = file.readBytes()
        // For a 5 MiB file the offset is 1 MiB and the length 4 MiB, so the last 4 MiB are kept.
        return String(bytes, maxOf(0, bytes.size - MAX_BYTES), minOf(bytes.size, MAX_BYTES))
    }

    private fun logcat(): String = runCatching {
        // -d dumps the buffer and exits instead of following it; any failure yields an empty
        // section.
        val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=${android.os.Process.myPid()}"))
        process.inputStream.bufferedReader().use { it.readText() }
    }.getOrDefault("")
}

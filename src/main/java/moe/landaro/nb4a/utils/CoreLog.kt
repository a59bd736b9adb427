package moe.landaro.nb4a.utils

import io.nekohasekai.sagernet.ktx.app
import java.io.File

/** The log file the core writes its records to, one per line. */
object CoreLog {

    val file: File get() = File(app.filesDir, "core.log")

    /** Empties the file in place, so a writer holding it open keeps appending to the same file. */
    fun clear() {
        if (file.exists()) file.writeBytes(ByteArray(0))
    }
}

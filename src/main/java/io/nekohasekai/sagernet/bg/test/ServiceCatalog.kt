/*
 * Holds service checks and their categories, built from a parsed JSON object by parse and kept on
 * disk between starts. save stores the compact text, and saved rebuilds a catalog from it. saved
 * treats a missing, unreadable, malformed or check-free file as absent.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject

import java.io.File
import java.io.IOException

/**
 * The compact service-check catalog: its categories and checks, with a persisted copy
 * that can be read back on a later start.
 */
class ServiceCatalog(
    val categories: List<Category>,
    val checks: List<Check>,
) {

    class Category(val id: String, val name: String, val icon: String)

    class Check(val id: String, val name: String, val category: String)

    /** The ids of the checks that are not in [excused]. */
    fun enabled(excused: Collection<String>): List<String> =
        checks.map { it.id }.filterNot { it in excused }

    companion object {
        val EMPTY = ServiceCatalog(emptyList(), emptyList())

        /**
         * Entries in either array that are not JSON objects are dropped rather than failing the
         * parse, so a partly malformed list still yields its valid entries.
         */
        fun parse(json: JsonObject): ServiceCatalog =
            ServiceCatalog(
                json.array("categories").mapNotNull { category ->
                    (category as? JsonObject)?.let {
                        Category(it.string("id"), it.string("name"), it.string("icon"))
                    }
                },
                json.array("checks").mapNotNull { check ->
                    (check as? JsonObject)?.let {
                        Check(it.string("id"), it.string("name"), it.string("category"))
                    }
                },
            )

        private const val FILE = "service_checks.list.json"

        private val file: File get() = File(app.noBackupFilesDir, FILE)

        internal fun save(text: String) {
            try {
                val target = file
                // Skipping identical text avoids rewriting the file each time the same catalog is
                // saved.
                if (target.isFile && target.readText() == text) return
                val temp = File(target.parentFile, "${target.name}.tmp")
                temp.writeText(text)
                // The text goes to a temporary file first and is then renamed over the target, so
                // a reader does not see half-written text. If the rename fails, the temporary file
                // is removed and the old file stays.
                if (!temp.renameTo(target)) {
                    temp.delete()
                    Logs.w("Cannot write ${target.name}")
                }
            } catch (e: IOException) {
                Logs.w(e)
            }
        }

        /** The persisted catalog, or null when there is none or it has no checks. */
        fun saved(): ServiceCatalog? {
            val text = try {
                val target = file
                if (!target.isFile) return null
                target.readText()
            } catch (e: IOException) {
                Logs.w(e)
                return null
            }
            val json = JsonInput.parseObjectOrNull(text) ?: return null
            // A catalog without checks is treated the same as no saved file.
            return parse(json).takeIf { it.checks.isNotEmpty() }
        }
    }
}
